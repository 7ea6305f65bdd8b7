/*
 * Builds a RemoteUpdate for the folder given as the first argument, adds one mirror for each
 * further argument, then calls downloadDialog, then uploadDialog, then exits.
 */
import java.awt.Image;
import java.io.File;

import misc.*;

public class Example {
  public static void main(String[] args) {
    RemoteUpdate remoteUpdate = new RemoteUpdate(new File(args[0]));
    // Each argument is split at its first '=' only, so a=b=c gives token a and URL b=c.
    for (int i = 1; i < args.length; i++)
      remoteUpdate.addMirror(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
    JRemoteUpdate jRemoteUpdate = new JRemoteUpdate(new OwnFrame() {
      public Image getIcon() {
        return Util.loadActionIcon("Download").getImage();
      }
    }, remoteUpdate, new Runnable() {
      public void run() {
        System.out.println("Download done");
      }
    });
    jRemoteUpdate.downloadDialog();
    jRemoteUpdate.uploadDialog();
    System.exit(0);
  }
}
