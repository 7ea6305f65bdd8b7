/*
 * Drives the update dialogs against a live mirror server that serves a temporary remote folder on
 * a free port, using one mirror M over a temporary local folder. setUp ticks every action for M
 * and stores a Month check period, so each dialog opens in a known state. open runs the blocking
 * dialog on its own thread while the test polls the window list and the info label. tearDown stops
 * the server, disposes every window and joins that thread.
 */
package misc;

import static misc.RemoteUpdate.TodoFile.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.io.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.swing.*;

import org.junit.*;

import com.sun.net.httpserver.HttpServer;

import misc.JRemoteUpdate.MirrorInfo;
import mirror.MirrorServer;

public class JRemoteUpdateTest {
  static {
    // Set before Config is first used, so its file resolves to target/.remoteupdate.properties and
    // the tests never touch the real home settings.
    System.setProperty("user.home", "target");
  }
  File local, remote;
  HttpServer server;
  RemoteUpdate.Mirror mirror;
  JRemoteUpdate jRemoteUpdate;
  Thread thread;
  JDialog dialog;
  volatile int afterDownload;

  @Before
  public void setUp() throws Exception {
    local = Files.createTempDirectory("local").toFile();
    remote = Files.createTempDirectory("remote").toFile();
    server = MirrorServer.start(remote.toPath(), 0);
    RemoteUpdate remoteUpdate = new RemoteUpdate(local);
    remoteUpdate.addMirror("M", "http://localhost:" + server.getAddress().getPort() + "/");
    mirror = remoteUpdate.mirrors.get(0);
    jRemoteUpdate = new JRemoteUpdate(new OwnFrame() {
      public Image getIcon() {
        return null;
      }
    }, remoteUpdate, new Runnable() {
      public void run() {
        afterDownload++;
      }
    });
    // Keys look like DownloadMChecked: the action name, then the mirror token, then Checked.
    for (RemoteUpdate.TodoFile action : RemoteUpdate.TodoFile.values())
      Config.setBoolean(action + "MChecked", true);
    Config.setString("CheckPeriod", "Month");
  }

  @After
  public void tearDown() throws Exception {
    server.stop(0);
    for (Window window : Window.getWindows())
      window.dispose();
    if (thread != null)
      thread.join(9000);
  }

  /**
   * The content is the name itself, so each file's size equals the length of its name; new is 3
   * bytes.
   */
  static void write(File dir, String name, long date) throws IOException {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), name.getBytes());
    file.setLastModified(date);
  }

  MirrorInfo open(final boolean download, String text) throws Exception {
    thread = new Thread() {
      public void run() {
        jRemoteUpdate.dialog(download ? Download : Upload, download);
      }
    };
    thread.start();
    dialog = showing(null);
    new Robot().waitForIdle();
    MirrorInfo row = jRemoteUpdate.allMirrorInfo.get(0);
    // Polls up to 100 times at 50 ms, five seconds in all, until the label shows the expected
    // text.
    for (int i = 0; i < 100 && !row.info.getText().equals(text); i++)
      Thread.sleep(50);
    assertEquals(text, row.info.getText());
    return row;
  }

  static JDialog showing(Window other) throws InterruptedException {
    for (int i = 0; i < 100; i++, Thread.sleep(50))
      for (Window window : Window.getWindows())
        if (window != other && window.isShowing())
          return (JDialog) window;
    throw new AssertionError();
  }

  /**
   * Searches the whole component tree depth-first, treating each child as a Container, which holds
   * for Swing components.
   */
  static <T> List<T> find(Container container, Class<T> type) {
    List<T> found = new ArrayList<T>();
    for (Component component : container.getComponents()) {
      if (type.isInstance(component))
        found.add(type.cast(component));
      found.addAll(find((Container) component, type));
    }
    return found;
  }

  @Test
  public void downloadDialogSavesChoicesForARestart() throws Exception {
    MirrorInfo row = open(true, "M: 0 file(s) to download");
    assertTrue(row.transfertBoutton.isSelected());
    JComboBox<?> period = find(dialog, JComboBox.class).get(0);
    // Index 2 is Month, the period stored in setUp.
    assertEquals(2, period.getSelectedIndex());
    row.transfertBoutton.setSelected(false);
    period.setSelectedIndex(0);
    find(dialog, JOptionPane.class).get(0).setValue(JOptionPane.YES_OPTION);
    thread.join(9000);
    assertTrue(row.progressState.aborted);
    // Reloading from the file proves the choices were written to disk and not only kept in memory.
    Config.properties.clear();
    Config.properties.load(new FileInputStream(Config.file));
    row = open(true, "M: 0 file(s) to download");
    assertFalse(row.transfertBoutton.isSelected());
    assertEquals(0, find(dialog, JComboBox.class).get(0).getSelectedIndex());
  }

  @Test
  public void uploadDialogSavesTicksHoweverClosed() throws Exception {
    MirrorInfo row = open(false, "M: 0 file(s) to upload");
    assertTrue(find(dialog, JComboBox.class).isEmpty());
    row.transfertBoutton.setSelected(false);
    // Closing through the window instead of a button must still save the tick.
    dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
    thread.join(9000);
    assertFalse(Config.getBoolean("UploadMChecked", true));
  }

  @Test
  public void detailsListFilesToTransferAndRemove() throws Exception {
    write(remote, "new", 2000);
    write(local, "old", 1000);
    // Only new counts as a download, while old, which exists only locally, still gets a row;
    // column 5 of the first row holds new's size, 3.
    MirrorInfo row = open(true, "M: 1 file(s) to download");
    JTable table = (JTable) row.getDetails().getViewport().getView();
    assertEquals("new", table.getValueAt(0, 0));
    assertEquals("", table.getValueAt(0, 3));
    assertEquals("3", table.getValueAt(0, 5));
    assertEquals("old", table.getValueAt(1, 0));
  }

  /**
   * The source gets d/new dated 2000 and the target an old file that only it has, so one run
   * transfers d/new, creating folder d, and removes old; the result window lists both.
   */
  void run(boolean download, File from, File to) throws Exception {
    write(from, "d/new", 2000);
    write(to, "old", 1000);
    String action = download ? "download" : "upload";
    MirrorInfo row = open(download, "M: 1 file(s) to " + action);
    jRemoteUpdate.startAction.doClick();
    List<JList> lists = find(showing(dialog), JList.class);
    assertEquals("d/new", lists.get(0).getModel().getElementAt(0));
    assertEquals("old", lists.get(1).getModel().getElementAt(0));
    assertEquals("M: 0 file(s) to " + action, row.info.getText());
    // The source date carries over, set on the file after a download and sent as X-Date on an
    // upload.
    assertEquals(2000, new File(to, "d/new").lastModified());
    assertFalse(new File(to, "old").exists());
    showing(dialog).dispose();
    for (int i = 0; i < 100 && !jRemoteUpdate.startAction.isEnabled(); i++)
      Thread.sleep(50);
    assertTrue(jRemoteUpdate.startAction.isEnabled());
    assertEquals(1, row.progressStatePanel.getValue());
  }

  @Test
  public void downloadRunFetchesRemovesAndReports() throws Exception {
    run(true, remote, local);
    // The completion callback runs after a download run only.
    assertEquals(1, afterDownload);
  }

  @Test
  public void uploadRunSendsAndRemovesOnMirror() throws Exception {
    run(false, local, remote);
    assertEquals(0, afterDownload);
  }

  @Test
  public void onlyNewerFilesAreTransfered() throws Exception {
    write(local, "newer", 2000);
    write(remote, "newer", 1000);
    mirror.update();
    // With local 2000 against remote 1000, Upload picks newer and Download does not, because only
    // strictly newer sources are moved.
    assertEquals("[]", "" + mirror.check(Download));
    assertEquals("[newer]", "" + mirror.check(Upload));
  }

  @Test
  public void unreachableMirrorRemovesNothing() throws Exception {
    write(local, "a", 1000);
    // With the server down, update records an error, so LocalRemove deletes nothing even though
    // the mirror lacks a.
    server.stop(0);
    mirror.update();
    assertEquals("[]", "" + mirror.performe(LocalRemove, null));
    assertTrue(new File(local, "a").exists());
  }
}
