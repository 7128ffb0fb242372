// Stand-in for GUIUtil of the maker's tme2 library, which can't be had: only the method Psyche calls.
package com.priretia.tme2.lib;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * GUI helpers.
 */
public final class GUIUtil {

  /**
   * Private Constructor.
   */
  private GUIUtil() {
  }

  /**
   * Makes Escape press the cancel button and Ctrl+Enter press the ok button while the dialog has
   * focus.
   *
   * @param dialog the dialog.
   * @param cancel the button Escape presses.
   * @param ok the button Ctrl+Enter presses.
   */
  public static void registerEscapeAndCtrlEnterKeys(JDialog dialog, final JButton cancel, final JButton ok) {
    JComponent root = dialog.getRootPane();
    root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
    root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK), "ok");
    root.getActionMap().put("cancel", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        cancel.doClick();
      }
    });
    root.getActionMap().put("ok", new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        ok.doClick();
      }
    });
  }
}
