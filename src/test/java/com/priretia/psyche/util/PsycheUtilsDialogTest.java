package com.priretia.psyche.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Drives the dialogs under the display: each is opened on another thread and used from the test.
 */
public class PsycheUtilsDialogTest {

  private static final ExecutorService OPENER = Executors.newSingleThreadExecutor();

  @AfterClass
  public static void stop() {
    OPENER.shutdownNow();
  }

  @Test
  public void ruleCreationWritesEveryFieldOnOkAndNeedsAName() throws Exception {
    final Element rule = PsycheUtils.createNewDom().createElement("rule");
    Future result = open(new Callable() {
      public Object call() {
        return PsycheUtils.createRuleFromUser(null, rule);
      }
    });
    JDialog d = showing("Rule Creation");
    SwingUtilities.invokeLater(button(d, "Ok")::doClick);
    JDialog error = showing("No name");
    assertEquals("The rule must have a name", ((JOptionPane) all(error, JOptionPane.class).get(0)).getMessage());
    SwingUtilities.invokeAndWait(button(error, "OK")::doClick);
    assertTrue(d.isShowing());
    assertFalse(result.isDone());
    SwingUtilities.invokeAndWait(() -> {
      field(d, "attr_name").setText("bold");
      field(d, "attr_tag").setText("b");
      button(d, "Ok").doClick();
    });
    assertEquals("bold", result.get(10, TimeUnit.SECONDS));
    assertEquals("b", rule.getAttribute("tag"));
    assertEquals("*", rule.getAttribute("maxLevel"));
    assertEquals("true", rule.getAttribute("neverEmpty"));
    assertEquals(14, rule.getAttributes().getLength());

    Element other = PsycheUtils.createNewDom().createElement("rule");
    result = open(() -> PsycheUtils.createRuleFromUser(null, other));
    SwingUtilities.invokeAndWait(button(showing("Rule Creation"), "Cancel")::doClick);
    assertNull(result.get(10, TimeUnit.SECONDS));
    assertFalse(other.hasAttributes());
  }

  @Test
  public void attributeDialogShowsAndInsertsTheMarkers() throws Exception {
    Future result = open(() -> PsycheUtils.askUserForAttribute(null, "help", "Attr", "&#x21B5;a", true));
    JDialog d = showing("Attr");
    JTextField tf = (JTextField) all(d, JTextField.class).get(0);
    assertEquals("\u21B5a", tf.getText());
    SwingUtilities.invokeAndWait(() -> {
      tf.setCaretPosition(1);
      button(d, "\u21B4").doClick();
      button(d, "\u21B8").doClick();
      button(d, "Ok").doClick();
    });
    assertEquals("\u21B5\u21B4\u21B8a", result.get(10, TimeUnit.SECONDS));

    result = open(() -> PsycheUtils.askUserForAttribute(null, "help", "Attr", "b", false));
    JTextField typed = (JTextField) all(showing("Attr"), JTextField.class).get(0);
    press(typed, KeyEvent.KEY_TYPED, 0, KeyEvent.VK_UNDEFINED, '\n');
    assertEquals("b", result.get(10, TimeUnit.SECONDS));

    result = open(() -> PsycheUtils.askUserForAttribute(null, "help", "Attr", "c", false));
    press(showing("Attr").getRootPane(), KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    assertNull(result.get(10, TimeUnit.SECONDS));
  }

  @Test
  public void confirmationIsYesOnCtrlEnterAndNoOnEscape() throws Exception {
    Future result = open(() -> Boolean.valueOf(PsycheUtils.askUserForConfirmation(null, "Sure?", "Confirm")));
    press(showing("Confirm").getRootPane(), KeyEvent.KEY_PRESSED, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_ENTER,
        KeyEvent.CHAR_UNDEFINED);
    assertEquals(Boolean.TRUE, result.get(10, TimeUnit.SECONDS));
    result = open(() -> Boolean.valueOf(PsycheUtils.askUserForConfirmation(null, "Sure?", "Confirm")));
    press(showing("Confirm").getRootPane(), KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED);
    assertEquals(Boolean.FALSE, result.get(10, TimeUnit.SECONDS));
  }

  /** Opens a modal dialog on the opener thread. */
  private static Future open(Callable dialog) {
    return OPENER.submit(dialog);
  }

  /** Waits for the showing dialog of that title. */
  private static JDialog showing(String title) throws InterruptedException {
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
      }
      Thread.sleep(50);
    }
    throw new AssertionError("No dialog " + title);
  }

  /** Sends a key event to the component on the event thread. */
  private static void press(Component c, int id, int modifiers, int code, char ch) throws Exception {
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiers,
        code, ch)));
  }

  /** Returns the components of that class under the container. */
  private static List all(Container c, Class type) {
    List found = new ArrayList();
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) found.add(child);
      if (child instanceof Container) found.addAll(all((Container) child, type));
    }
    return found;
  }

  /** Returns the button with that text. */
  private static JButton button(Container c, String text) {
    for (Object b : all(c, JButton.class)) {
      if (text.equals(((JButton) b).getText())) return (JButton) b;
    }
    throw new AssertionError("No button " + text);
  }

  /** Returns the text field of the named attribute panel. */
  private static JTextField field(Container c, String panel) {
    for (Object p : all(c, Container.class)) {
      if (panel.equals(((Component) p).getName())) return (JTextField) all((Container) p, JTextField.class).get(0);
    }
    throw new AssertionError("No panel " + panel);
  }
}
