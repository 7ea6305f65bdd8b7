/*
 * Compares a local folder with HTTP mirrors and runs transfers and removals between them.
 * Mirror.update merges a recursive listing of the local folder with the mirror's own listing into
 * one map keyed by name; the mirror listing comes from a GET of the base URL, as lines of
 * tab-separated name, size and date. check picks names for one action from that map, and performe
 * runs check again and then handles each file, reporting to an optional ProgressState.
 */
package misc;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.text.*;
import java.util.*;

public class RemoteUpdate {
  public enum CheckPeriod {
    Day, Week, Month
  }

  public enum TodoFile {
    Download, Upload, LocalRemove, RemoteRemove
  }

  File localDir;
  ArrayList<Mirror> mirrors = new ArrayList<Mirror>();

  public RemoteUpdate(File localDir) {
    this.localDir = localDir;
  }

  public void addMirror(String token, String url) {
    mirrors.add(new Mirror(token, url));
  }

  /**
   * An unset value gives Week; a stored text that is not exactly a constant name, such as week,
   * makes valueOf throw IllegalArgumentException.
   */
  CheckPeriod currentPeriod() {
    return CheckPeriod.valueOf(Config.getString("CheckPeriod", "" + CheckPeriod.Week));
  }

  public static class FileInfo {
    long size, date;

    FileInfo(long size, long date) {
      this.size = size;
      this.date = date;
    }

    static String getDate(FileInfo info) {
      return info == null ? "" : DateFormat.getDateTimeInstance().format(new Date(info.date));
    }

    static String getSize(FileInfo info) {
      return info == null ? "" : "" + info.size;
    }
  }

  public static class FileDescriptor {
    FileInfo local, remote;
    TodoFile todo;
  }

  /**
   * Keys are paths relative to the top folder, joined with '/', such as d/new; folders get no
   * entry of their own, and a folder that cannot be listed adds nothing.
   */
  static void listLocal(File dir, String prefix, TreeMap<String, FileDescriptor> files) {
    File[] children = dir.listFiles();
    if (children != null)
      for (File child : children)
        if (child.isDirectory())
          listLocal(child, prefix + child.getName() + "/", files);
        else {
          FileDescriptor fd = new FileDescriptor();
          fd.local = new FileInfo(child.length(), child.lastModified());
          files.put(prefix + child.getName(), fd);
        }
  }

  public class Mirror {
    String token, url;
    TreeMap<String, FileDescriptor> files = new TreeMap<String, FileDescriptor>();
    IOException error;

    Mirror(String token, String url) {
      this.token = token;
      this.url = url;
    }

    /**
     * The encoder turns spaces into '+' and '/' into %2F; these are changed back to %20 and '/',
     * so "d/my file" becomes url plus d/my%20file. The name is appended as it is, so url needs its
     * trailing slash.
     */
    HttpURLConnection open(String name, String method) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url
          + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/")).openConnection();
      connection.setRequestMethod(method);
      return connection;
    }

    void update() {
      // The map is built fresh and assigned at the end. After an IOException it keeps the local
      // entries and any remote lines read so far, and error holds the cause.
      TreeMap<String, FileDescriptor> files = new TreeMap<String, FileDescriptor>();
      listLocal(localDir, "", files);
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(open("", "GET").getInputStream(),
          StandardCharsets.UTF_8))) {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          String[] fields = line.split("\t");
          FileDescriptor fd = files.get(fields[0]);
          if (fd == null)
            files.put(fields[0], fd = new FileDescriptor());
          fd.remote = new FileInfo(Long.parseLong(fields[1]), Long.parseLong(fields[2]));
        }
        error = null;
      } catch (IOException e) {
        error = e;
      }
      this.files = files;
    }

    /**
     * The source side is the mirror for Download and RemoteRemove and the local folder otherwise.
     * A name is picked when the source has it and the target lacks it or, for the two transfer
     * actions only, when the target is strictly older. With local date 2000 and remote date 1000,
     * Upload picks the file and Download does not. After a failed update nothing is picked, so
     * nothing is removed.
     */
    TreeSet<String> check(TodoFile action) {
      TreeSet<String> names = new TreeSet<String>();
      boolean fromRemote = action == TodoFile.Download || action == TodoFile.RemoteRemove;
      boolean transfer = action == TodoFile.Download || action == TodoFile.Upload;
      if (error == null)
        for (String name : files.keySet()) {
          FileDescriptor fd = files.get(name);
          FileInfo from = fromRemote ? fd.remote : fd.local, to = fromRemote ? fd.local : fd.remote;
          if (from != null && (to == null || transfer && to.date < from.date)) {
            names.add(name);
            fd.todo = action;
          }
        }
      return names;
    }

    String getInfo(TreeSet<String> names, TodoFile action) {
      return error != null ? MessageFormat.format(Bundle.getMessage("Unreachable"), token, error.getMessage())
          : MessageFormat.format(Bundle.getMessage(action + "Info"), token, names.size());
    }

    FileDescriptor getInfo(String name) {
      return files.get(name);
    }

    /**
     * Progress is set to (files started, total) before each file and once more after the loop.
     * Three names with an abort seen before the second file give 0/3, then 1/3.
     */
    TreeSet<String> performe(TodoFile action, ProgressState progressState) {
      TreeSet<String> names = check(action), done = new TreeSet<String>();
      int count = 0;
      for (String name : names) {
        if (progressState != null) {
          if (progressState.aborted)
            break;
          progressState.setProgress(count++, names.size());
        }
        FileDescriptor fd = files.get(name);
        File file = new File(localDir, name);
        try {
          if (action == TodoFile.LocalRemove)
            Files.delete(file.toPath());
          else if (action == TodoFile.Download) {
            file.getParentFile().mkdirs();
            try (InputStream in = open(name, "GET").getInputStream()) {
              Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Giving the local file the mirror's date makes both dates equal, so the next check
            // does not fetch the file again.
            file.setLastModified(fd.remote.date);
          } else {
            HttpURLConnection connection = open(name, action == TodoFile.Upload ? "PUT" : "DELETE");
            if (action == TodoFile.Upload) {
              connection.setDoOutput(true);
              connection.setRequestProperty("X-Date", "" + fd.local.date);
              try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
              }
            }
            // Any status other than 200 leaves the name out of the returned set.
            if (connection.getResponseCode() != 200)
              continue;
          }
          done.add(name);
        } catch (IOException e) {
        }
      }
      if (progressState != null)
        progressState.setProgress(count, names.size());
      return done;
    }
  }
}
