/*
 * Builds Swing controls for GridBag panels, with texts from Bundle and icons from icons/NAME.png
 * next to this class. GBC puts a component in the next cell, while GBCNL ends the row and
 * stretches the component across it. GridBagLayout clones the constraints when a component is
 * added, so every call can pass the same shared objects, but changing them would affect all later
 * calls.
 */
package misc;

import java.awt.*;
import java.awt.event.ActionListener;
import javax.swing.*;

public class Util {
  static GridBagConstraints GBC = new GridBagConstraints(), GBCNL = new GridBagConstraints();

  static {
    GBCNL.gridwidth = GridBagConstraints.REMAINDER;
    GBCNL.fill = GridBagConstraints.HORIZONTAL;
  }

  static JPanel getGridBagPanel() {
    return new JPanel(new GridBagLayout());
  }

  static void addComponent(Component component, JPanel panel, GridBagConstraints constraints) {
    panel.add(component, constraints);
  }

  static void addLabel(String label, int align, JPanel panel, GridBagConstraints constraints) {
    panel.add(new JLabel(Bundle.getLabel(label), align), constraints);
  }

  static JButton addButton(String action, ActionListener listener, JPanel panel,
      GridBagConstraints constraints) {
    JButton button = new JButton(Bundle.getAction(action), loadActionIcon(action));
    button.addActionListener(listener);
    panel.add(button, constraints);
    return button;
  }

  /**
   * The text moves into the tooltip, which leaves a button showing only its icon in the next cell.
   */
  static void addIconButton(String action, ActionListener listener, JPanel panel) {
    JButton button = addButton(action, listener, panel, GBC);
    button.setToolTipText(button.getText());
    button.setText(null);
  }

  static JCheckBox addCheckIcon(String action, ActionListener listener, boolean checked, JPanel panel,
      GridBagConstraints constraints) {
    JCheckBox checkBox = new JCheckBox(loadActionIcon(action), checked);
    // For example, action Download shows Download.png, and DownloadOn.png while the box is ticked.
    checkBox.setSelectedIcon(loadActionIcon(action + "On"));
    checkBox.setToolTipText(Bundle.getAction(action));
    checkBox.addActionListener(listener);
    panel.add(checkBox, constraints);
    return checkBox;
  }

  /**
   * Works on the panel's last component, so it must come right after an addButton call; any other
   * last component throws ClassCastException.
   */
  static void unBoxButton(JPanel panel) {
    JButton button = (JButton) panel.getComponent(panel.getComponentCount() - 1);
    button.setBorderPainted(false);
    button.setContentAreaFilled(false);
  }

  static JScrollPane getJScrollPane(Component view) {
    return new JScrollPane(view);
  }

  static JScrollPane getJScrollPane(Component view, boolean vertical, boolean horizontal) {
    return new JScrollPane(view, vertical ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        : JScrollPane.VERTICAL_SCROLLBAR_NEVER, horizontal ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  static void setColumnLabels(JTable table, String[] labels) {
    // A null label gives an empty header, and columns beyond the end of the array keep their
    // current headers.
    for (int i = 0; i < labels.length; i++)
      table.getColumnModel().getColumn(i).setHeaderValue(labels[i] == null ? "" : Bundle.getLabel(labels[i]));
  }

  public static ImageIcon loadActionIcon(String name) {
    return new ImageIcon(Util.class.getResource("icons/" + name + ".png"));
  }

  /**
   * Items follow ordinal order, each labelled with Label plus the constant name, so an item's
   * index equals its ordinal: CheckPeriod.Month shows LabelMonth at index 2.
   */
  static <E extends Enum<E>> JComboBox<String> addEnum(Class<E> enumClass, E selected, JPanel panel,
      GridBagConstraints constraints) {
    JComboBox<String> comboBox = new JComboBox<String>();
    for (E value : enumClass.getEnumConstants())
      comboBox.addItem(Bundle.getLabel("" + value));
    comboBox.setSelectedIndex(selected.ordinal());
    panel.add(comboBox, constraints);
    return comboBox;
  }
}
