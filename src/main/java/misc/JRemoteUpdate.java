/*
 * Builds a Swing dialog with one row per mirror of a RemoteUpdate, offering a transfer action
 * (download or upload) and its matching removal action, a status label, a details button and a
 * progress panel. dialog() creates the rows, refreshes each on a background thread and shows the
 * panel modally. The start button spawns a thread that calls resetThreads and then launches every
 * row's startAction thread. Those threads share the nbThreads counter under this object's monitor:
 * each decrements it when done, and the last one re-enables the button and, after downloads, runs
 * the follow-up Runnable. When the dialog closes, progress is aborted and the checkbox choices are
 * saved to Config.
 */
package misc;

import static misc.RemoteUpdate.TodoFile.Download;
import static misc.RemoteUpdate.TodoFile.LocalRemove;
import static misc.RemoteUpdate.TodoFile.RemoteRemove;
import static misc.RemoteUpdate.TodoFile.Upload;
import static misc.Util.GBC;
import static misc.Util.addButton;
import static misc.Util.addCheckIcon;
import static misc.Util.addIconButton;
import static misc.Util.unBoxButton;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

import misc.RemoteUpdate.CheckPeriod;
import misc.RemoteUpdate.FileDescriptor;
import misc.RemoteUpdate.FileInfo;
import misc.RemoteUpdate.Mirror;
import misc.RemoteUpdate.TodoFile;

public class JRemoteUpdate implements SwingConstants {
  /**
   * Used both as the name of each row's details icon button and as the Bundle title key of the
   * details dialog.
   */
  public static String actionDetails = "Details";
  public static String labelFileName = "FileName";
  public static String labelLocal = "Local";
  public static String labelRemote = "Remote";

  private OwnFrame controller;
  RemoteUpdate remoteUpdate;
  Runnable actionAfterDownLoad;
  JPanel jPanel = Util.getGridBagPanel();
  ArrayList<MirrorInfo> allMirrorInfo;
  JFrame jFrame = new JFrame();
  JButton startAction;
  /**
   * Number of mirror threads still running from the last start click; zero means no run is in
   * progress.
   */
  private int nbThreads;
  /**
   * Recorded by resetThreads so that decrThreads knows whether to run actionAfterDownLoad once the
   * count reaches zero.
   */
  private boolean isDownload;

  public JRemoteUpdate(OwnFrame controller, RemoteUpdate remoteUpdate, Runnable actionAfterDownLoad) {
    this.controller = controller;
    this.remoteUpdate = remoteUpdate;
    this.actionAfterDownLoad = actionAfterDownLoad;
    jFrame.setIconImage(controller.getIcon());
  }

  /**
   * The constructor appends its components to the shared jPanel in order, so GBC keeps them on one
   * line and the GBCNL progress panel ends that line.
   */
  public class MirrorInfo {
    RemoteUpdate.Mirror mirror;
    StateNotifier notifier = new StateNotifier();
    public ProgressState progressState = new ProgressState(notifier, "Progress");
    RemoteUpdate.TodoFile transfertAction, cleanAction;
    JCheckBox transfertBoutton, cleanBoutton;
    JLabel info;
    ProgressStatePanel progressStatePanel = new ProgressStatePanel(progressState);

    MirrorInfo(Mirror mirror, TodoFile transfertAction) {
      this.mirror = mirror;
      this.transfertAction = transfertAction;
      // Download is paired with LocalRemove; any other action, Upload here, is paired with
      // RemoteRemove.
      cleanAction = transfertAction == Download ? LocalRemove : RemoteRemove;
      // The initial state is read from a Config key made of the action's string form, the mirror
      // token and "Checked"; setConfig writes back to the same keys.
      transfertBoutton = addCheckIcon("" + transfertAction, null, Config.getBoolean(transfertAction
          + mirror.token + "Checked", false), jPanel, GBC);
      cleanBoutton = addCheckIcon("" + cleanAction, null, Config.getBoolean(cleanAction + mirror.token
          + "Checked", false), jPanel, GBC);
      notifier.addUpdateObserver(progressStatePanel, "Progress");
      // Computed synchronously at construction; update() recomputes it after refreshing the
      // mirror.
      info = new JLabel(mirror.getInfo(mirror.check(transfertAction), transfertAction));
      Util.addComponent(info, jPanel, GBC);
      addIconButton(actionDetails, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JOptionPane.showMessageDialog(jFrame, getDetails(), Bundle.getTitle(actionDetails),
              JOptionPane.INFORMATION_MESSAGE);
        }
      }, jPanel);
      unBoxButton(jPanel);
      Util.addComponent(progressStatePanel, jPanel, Util.GBCNL);
    }

    public void setConfig() {
      Config.setBoolean(transfertAction + mirror.token + "Checked", transfertBoutton.isSelected());
      Config.setBoolean(cleanAction + mirror.token + "Checked", cleanBoutton.isSelected());
    }

    public void update() {
      // Runs on its own thread, so dialog() can refresh every mirror and go on to show the panel
      // without waiting.
      new Thread() {
        public void run() {
          mirror.update();
          info.setText(mirror.getInfo(mirror.check(transfertAction), transfertAction));
        }
      }.start();
    }

    /**
     * Lists every file that mirror.check reports for the transfer action, then every file it
     * reports for the removal action, with the local and remote date and size of each.
     */
    public JScrollPane getDetails() {
      @SuppressWarnings("serial")
      DefaultTableModel dataObjectModel = new DefaultTableModel() {
        public Class<?> getColumnClass(int column) {
          // Declaring column 1 as ImageIcon makes JTable render the action icon instead of its
          // text.
          return (column != 1) ? String.class : ImageIcon.class;
        }
      };
      JTable jTableObject = new JTable(dataObjectModel);
      jTableObject.getTableHeader().setReorderingAllowed(true);
      jTableObject.setShowVerticalLines(false);
      JScrollPane scrollPane = Util.getJScrollPane(jTableObject, true, false);
      jTableObject.setFillsViewportHeight(true);
      dataObjectModel.setColumnCount(6);
      Util.setColumnLabels(jTableObject, new String[] { "FileName", null, "LocalDate",
          "LocalSize", "RemoteDate", "RemoteSize" });
      for (RemoteUpdate.TodoFile action : new RemoteUpdate.TodoFile[] { transfertAction, cleanAction }) {
        for (String fileName : mirror.check(action)) {
          FileDescriptor fd = mirror.getInfo(fileName);
          FileInfo lfi = fd.local, rfi = fd.remote;
          dataObjectModel.addRow(new Object[] { fileName, Util.loadActionIcon("" + fd.todo + "On"),
              RemoteUpdate.FileInfo.getDate(lfi), RemoteUpdate.FileInfo.getSize(lfi),
              RemoteUpdate.FileInfo.getDate(rfi), RemoteUpdate.FileInfo.getSize(rfi) });
        }
      }
      scrollPane.setPreferredSize(new Dimension(800, 400));
      return scrollPane;
    }

    /**
     * Each call accounts for one unit of nbThreads. The finally block decrements it even on early
     * return or exception; otherwise the count would never reach zero, the button would stay
     * disabled and the next resetThreads would wait forever.
     */
    public void startAction() {
      new Thread() {
        public void run() {
          try {
            String messagePrefix = transfertAction == Download ? "Download" : "Upload";
            // With neither box checked the thread ends here, but it still releases its count.
            if (!cleanBoutton.isSelected() && !transfertBoutton.isSelected())
              return;
            mirror.update();
            TreeSet<String> removed = new TreeSet<String>();
            // Removal runs before the transfer and reports no progress, because it is passed a
            // null state.
            if (cleanBoutton.isSelected())
              removed = mirror.performe(cleanAction, null);
            TreeSet<String> transfered = new TreeSet<String>();
            if (transfertBoutton.isSelected()) {
              transfered = mirror.performe(transfertAction, progressState);
              // The mirror is re-read after the transfer so the label shows what remains to be
              // done.
              mirror.update();
              info.setText(mirror.getInfo(mirror.check(transfertAction), transfertAction));
            }
            // No summary dialog appears when nothing was removed or transferred.
            if ((removed.size() == 0) && (transfered.size() == 0))
              return;
            JPanel msgPanel = Util.getGridBagPanel();
            Util.addComponent(new JLabel(MessageFormat.format(Bundle.getMessage(messagePrefix + "Completed"),
                transfered.size())), msgPanel, Util.GBCNL);
            if (transfered.size() > 0) {
              Util.addLabel("" + transfertAction, LEFT, msgPanel, Util.GBCNL);
              Util.addComponent(Util.getJScrollPane(new JList(new Vector(transfered))), msgPanel,
                  Util.GBCNL);
            }
            if (removed.size() > 0) {
              Util.addLabel("Remove", LEFT, msgPanel, Util.GBCNL);
              Util.addComponent(Util.getJScrollPane(new JList(new Vector(removed))), msgPanel, Util.GBCNL);
            }
            JOptionPane.showMessageDialog(jFrame, msgPanel, Bundle.getTitle("" + transfertAction),
                JOptionPane.INFORMATION_MESSAGE);
          } finally {
            decrThreads();
          }
        }
      }.start();
    }
  }

  /**
   * Blocks until the previous run's count drops to zero, when decrThreads calls notifyAll, then
   * records the new run and disables the button. A count below 1, as with no mirrors, changes
   * nothing. Exceptions from wait are ignored and the loop tests the count again.
   */
  private synchronized void resetThreads(int nbThreads, boolean isDownload) {
    if (nbThreads < 1)
      return;
    while (this.nbThreads != 0)
      try {
        this.wait();
      } catch (Exception ex) {
      }
    this.isDownload = isDownload;
    startAction.setEnabled(false);
    // The count is set before the caller starts any mirror thread, so no decrement can come before
    // it.
    this.nbThreads = nbThreads;
  }

  /**
   * With three mirrors the count goes 3, 2, 1, 0. Only the caller that reaches zero wakes waiters,
   * re-enables the button and runs the post-download action, all while holding the lock.
   */
  private synchronized void decrThreads() {
    nbThreads--;
    if (nbThreads != 0)
      return;
    notifyAll();
    startAction.setEnabled(true);
    if (isDownload && (actionAfterDownLoad != null))
      actionAfterDownLoad.run();
  }

  public void dialog(final TodoFile action, boolean checkPeriod) {
    // Each call rebuilds the panel and the row list from scratch.
    jPanel.removeAll();
    allMirrorInfo = new ArrayList<MirrorInfo>();
    for (RemoteUpdate.Mirror mirror : remoteUpdate.mirrors)
      allMirrorInfo.add(new MirrorInfo(mirror, action));
    for (MirrorInfo mirrorInfo : allMirrorInfo)
      mirrorInfo.update();

    startAction = addButton("" + action, null, jPanel, Util.GBCNL);
    startAction.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        new Thread() {
          public void run() {
            // Called from a new thread because resetThreads may block in wait until the previous
            // run finishes.
            resetThreads(allMirrorInfo.size(), action == Download);
            for (MirrorInfo mirrorInfo : allMirrorInfo)
              mirrorInfo.startAction();
          }
        }.start();
      }
    });
    if (checkPeriod) {
      JPanel line = Util.getGridBagPanel();
      Util.addLabel("CheckingPeriod", LEFT, line, Util.GBC);
      JComboBox<String> periodChooser = Util.addEnum(CheckPeriod.class, remoteUpdate.currentPeriod(), line,
          Util.GBCNL);
      Util.addComponent(line, jPanel, Util.GBCNL);
      // The period is saved only on Yes. The combo's selected index is used as the position in
      // CheckPeriod.values().
      if (JOptionPane.showConfirmDialog(jFrame, jPanel, Bundle.getTitle("" + action),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
        Config.setString("CheckPeriod", "" + CheckPeriod.values()[periodChooser.getSelectedIndex()]);
    } else
      JOptionPane.showMessageDialog(jFrame, jPanel, Bundle.getTitle("" + action),
          JOptionPane.QUESTION_MESSAGE);
    // Once the modal dialog returns, every row's progress state is aborted, and the checkbox
    // states are then saved whichever way the dialog was closed.
    for (MirrorInfo mirrorInfo : allMirrorInfo)
      mirrorInfo.progressState.abort();
    for (MirrorInfo mirrorInfo : allMirrorInfo)
      mirrorInfo.setConfig();
  }

  public void downloadDialog() {
    // Only the download dialog offers the checking-period chooser.
    dialog(Download, true);
  }

  public void uploadDialog() {
    dialog(Upload, false);
  }
}
