/*
 * Provides XML parsing helpers and modal Swing dialogs for editing strings and rule elements. A
 * shared namespace-aware DocumentBuilderFactory is set up once in the static block, and both DOM
 * helpers use it; the SAX reader helper builds its own Xerces reader with external entities turned
 * off. Each dialog helper builds a modal JDialog and blocks in setVisible(true). Its button
 * listeners write their action command into the dialog's name, and the method reads that name
 * after the dialog closes. The rule editor builds rows named "attr_" plus an attribute name, and
 * on OK copies each row's value back into the DOM element it was given.
 */
package com.priretia.psyche.util;

import com.priretia.psyche.exception.PsycheGeneralException;
import com.priretia.psyche.exception.PsycheParseException;
import com.priretia.tme2.lib.GUIUtil;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Provides utilities for the Psyche package.
 */
public final class PsycheUtils {

  /**
   * A panel that swaps its foreground and background colours when enabled or disabled and passes
   * the enabled state down to its child components.
   */
  private static class SpecialPanel extends JPanel {

    /**
     * A null colour argument keeps the field default. Field initializers run before this body, so
     * enableBackground already holds the shared background colour here.
     */
    public SpecialPanel(LayoutManager mgr, Color enabledCol, Color disabledCol) {
      super(mgr);
      if (enabledCol != null) {
        enableBackground = enabledCol;
      }
      if (disabledCol != null) {
        disableBackground = disabledCol;
      }
      setBackground(enableBackground);
    }

    public SpecialPanel(LayoutManager mgr) {
      super(mgr);
      setBackground(enableBackground);
    }

    public SpecialPanel() {
      setBackground(enableBackground);
    }

    /**
     * Enabled panels use the outer class's shared blue; disabled panels use a lighter blue.
     */
    private Color enableBackground = PsycheUtils.backgroundColor;
    private Color disableBackground = new Color(208, 222, 238);

    private Color enableForeground = Color.black;
    private Color disableForeground = Color.GRAY;

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // Enabling a panel whose parent is still disabled updates only the base enabled flag and
      // returns early, so colours and children keep their disabled look until the parent is
      // enabled.
      if (enabled && getParent() != null) {
        if (getParent().isEnabled() == false)
          return;
      }
      setForeground(enabled ? enableForeground : disableForeground);
      setBackground(enabled ? enableBackground : disableBackground);
      enableComponents(getComponents(), enabled);
    }

    /**
     * Walks the children and sets their enabled state and foreground colour. It recurses into
     * plain containers but not into nested SpecialPanels, because setEnabled on those runs this
     * same override for their own children.
     */
    private void enableComponents(Component[] cs, boolean enable) {
      for (int i = 0; i < cs.length; i++) {
        Component component = cs[i];
        if (component instanceof JButton) {
          // When disabling, a button labelled "less" is clicked first, so its action runs before
          // the panel goes grey.
          if (enable == false && "less".equals(((JButton) component).getText())) {
            ((JButton) component).doClick();
          }
        }
        if (component instanceof SpecialPanel) {
          JPanel pc = (JPanel) component;
          // When enabling, a nested SpecialPanel whose first child is an unselected toggle button
          // is skipped entirely, so it stays disabled with its contents.
          if (pc.getComponent(0) instanceof JToggleButton) {
            boolean issel = ((JToggleButton) pc.getComponent(0)).isSelected();
            if (enable && !(issel))
              continue;
          }

        }
        // Toggle buttons keep their own enabled state so the user can still switch them, but they
        // still get the foreground colour below.
        if (!(component instanceof JToggleButton))
          component.setEnabled(enable);
        component.setForeground(enable ? enableForeground : disableForeground);
        if (component instanceof Container && !(component instanceof SpecialPanel)) {
          enableComponents(((Container) component).getComponents(), enable);
        }
      }

    }

  }

  /**
   * The background color.
   */
  private final static Color backgroundColor = new Color(176, 196, 222);

  /**
   * The factory to create DOMs.
   */
  private static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

  static {
    // Turns off external entities and external DTD loading for every builder made from this
    // factory. If the parser rejects a feature, the exception is swallowed and any features set
    // before it stay in effect.
    factory.setNamespaceAware(true);
    try {
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      // the underlying parser does not support these features
    }
  }

  /**
   * Private Constructor.
   */
  private PsycheUtils() {
  }

  /**
   * This will create a new XML reader.
   * <p>
   * This is equivalent to calling :
   * 
   * <pre>
   * XMLReaderFactory.createXMLReader(&quot;org.apache.xerces.parsers.SAXParser&quot;)
   * </pre>
   * 
   * <p>
   * Except that it throws a {@link com.priretia.psyche.exception.PsycheGeneralException} if something went wrong.
   * 
   * @return a new XML reader of type org.apache.xerces.parsers.SAXParser.
   * @throws com.priretia.psyche.exception.PsycheGeneralException
   *           if the parser could not be instantiated
   */
  public static XMLReader createXMLReader() throws PsycheGeneralException {
    XMLReader reader;
    try {
      reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
    } catch (SAXException e) {
      throw new PsycheGeneralException("Couldn't create a parser: " + e.getMessage(), e);
    }
    try {
      // Turns off external entity resolution, DTD validation and DTD grammar loading, and turns on
      // namespaces. A feature the reader does not recognise or support ends with an exception
      // rather than returning a reader that is only partly set up.
      reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      reader.setFeature("http://xml.org/sax/features/validation", false);
      reader.setFeature("http://xml.org/sax/features/namespaces", true);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
      reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (SAXNotRecognizedException e) {
      throw new PsycheGeneralException("Unknown feature " + e.getMessage(), e);
    } catch (SAXNotSupportedException e) {
      throw new PsycheGeneralException("Unsupported feature " + e.getMessage(), e);
    }
    return reader;
  }

  /**
   * Load the specified stream into a Document.
   * 
   * @param inStream
   *          The XML stream to be loaded.
   * @return a new Document based on the stream.
   * @throws com.priretia.psyche.exception.PsycheGeneralException
   *           if the factory could not be instantiated
   * @throws com.priretia.psyche.exception.PsycheParseException
   *           if an error occurs while parsing
   */
  public static Document loadAsDom(InputStream inStream) throws PsycheGeneralException, PsycheParseException {
    DocumentBuilder builder;
    try {
      // Each call takes its own builder from the shared factory, so the static block's settings
      // apply to every parse.
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new PsycheGeneralException("Error creating a DOM builder: " + e.getMessage(), e);
    }
    try {
      return builder.parse(new InputSource(inStream));
    } catch (SAXException e) {
      // Malformed XML becomes a PsycheParseException, while I/O failures are reported as
      // PsycheGeneralException.
      throw new PsycheParseException("Parse error creating a DOM: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new PsycheGeneralException("Stream Error creating a DOM builder: " + e.getMessage(), e);
    }
  }

  /**
   * Returns an empty new Document.
   * 
   * @return a new empty Document.
   * @throws com.priretia.psyche.exception.PsycheGeneralException
   *           if the factory could not be instantiated
   */
  public static Document createNewDom() throws PsycheGeneralException {
    DocumentBuilder builder;
    try {
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      throw new PsycheGeneralException("Error creating a DOM builder: " + e.getMessage(), e);
    }
    return builder.newDocument();
  }

  /**
   * Load the specified file into a Document.
   * 
   * @param fileName
   *          The XML file to be loaded.
   * @return a new Document based on the file.
   * @throws java.io.FileNotFoundException
   * @throws com.priretia.psyche.exception.PsycheGeneralException
   *           if the DOM builder could not work
   * @throws com.priretia.psyche.exception.PsycheParseException
   *           if a SAX parsing error is encountered
   */
  public static Document loadAsDom(String fileName) throws FileNotFoundException, PsycheGeneralException,
      PsycheParseException {
    // A missing file throws FileNotFoundException before any parsing starts.
    return loadAsDom(new FileInputStream(fileName));
  }

  /**
   * Shows a modal single-field editor and returns the edited text on OK or Enter, or null on
   * Cancel or window close. When handleSpecialChar is true, initValue must not be null, three
   * character references are turned into real arrow characters, and insert buttons appear next to
   * the field. The returned text keeps the real characters and does not convert them back.
   */
  public static String askUserForAttribute(final Frame ref, String helpText, String title, String initValue,
      boolean handleSpecialChar) {

    if (handleSpecialChar) {
      // The backslash escapes the ampersand in the regex, so only the literal reference text is
      // matched and replaced.
      initValue = initValue.replaceAll("\\&#x21B8;", "\u21B8");
      initValue = initValue.replaceAll("\\&#x21B4;", "\u21B4");
      initValue = initValue.replaceAll("\\&#x21B5;", "\u21B5");
    }
    Font font = new Font("Times", Font.PLAIN, 12);

    final JTextField jtf = new JTextField(initValue);
    jtf.setFont(font);

    final JDialog d = new JDialog(ref, title, true);

    jtf.addKeyListener(new KeyAdapter() {
      @Override
      public void keyTyped(KeyEvent e) {
        // Pressing Enter in the field works like the Ok button: it sets the dialog's name to "OK"
        // and hides the dialog, which lets the blocked setVisible(true) call return.
        if (e.getKeyChar() == '\n') {
          d.setName("OK");
          d.setVisible(false);
        }
      }
    });

    d.getContentPane().setLayout(new BorderLayout());
    d.getContentPane().setBackground(backgroundColor);
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(BorderFactory.createEmptyBorder(10, 15, 0, 15));
    p.setOpaque(false);
    p.add(jtf, BorderLayout.CENTER);
    if (handleSpecialChar) {
      p.add(getSpecialCharPanel(jtf), BorderLayout.EAST);
    }
    // define a label
    JLabel help = new JLabel(new StringBuffer("<html>").append(helpText).append("</html>").toString());
    help.setOpaque(false);
    d.getContentPane().add(help, BorderLayout.NORTH);
    d.getContentPane().add(p, BorderLayout.CENTER);

    // Buttons
    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Finds the owning dialog from the clicked button and stores "OK" or "CANCEL" as its name
        // for the caller to read.
        JDialog d = (JDialog) SwingUtilities.getAncestorOfClass(JDialog.class, (JButton) e.getSource());
        d.setName(e.getActionCommand());
        d.setVisible(false);
      }
    };

    JButton ok = new JButton("Ok");
    ok.setName("ok");
    ok.setActionCommand("OK");
    JButton cancel = new JButton("Cancel");
    cancel.setActionCommand("CANCEL");
    cancel.setName("cancel");

    ok.addActionListener(al);
    cancel.addActionListener(al);
    JPanel buttons = new JPanel();
    buttons.add(cancel);
    buttons.add(ok);
    buttons.setPreferredSize(new Dimension(100, 35));
    buttons.setOpaque(false);

    d.getContentPane().add(buttons, BorderLayout.SOUTH);
    jtf.setPreferredSize(new Dimension(360, 20));

    int w = 400, h = 120;
    d.setSize(w, h);

    Dimension scd = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres the dialog on screen; for example, on a 1920x1080 screen this gives location (760,
    // 480).
    d.setLocation((scd.width / 2) - (w / 2), (scd.height / 2) - h / 2);
    GUIUtil.registerEscapeAndCtrlEnterKeys(d, cancel, ok);
    // setVisible blocks here because the dialog is modal. The name set by a listener can still be
    // read after dispose.
    d.setVisible(true);
    d.dispose();
    // the dialog name holds the command of the button that closed it
    if ((d.getName() != null) && (d.getName().equals("OK"))) {
      // Returns the field's text as it stands, including any inserted arrow characters.
      return jtf.getText();

    } else {
      return null;
    }
  }

  /**
   * Asks a yes/no question and returns false only when No was pressed. Closing the window leaves
   * the name null, which counts as yes.
   */
  public static boolean askUserForConfirmation(final Frame ref, String helpText, String title) {
    final JDialog d = new JDialog(ref, title, true);

    d.getContentPane().setLayout(new BorderLayout());
    d.getContentPane().setBackground(backgroundColor);
    // define a label
    JLabel help = new JLabel(new StringBuffer("<html>").append(helpText).append("</html>").toString());
    help.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
    help.setOpaque(false);
    d.getContentPane().add(help, BorderLayout.CENTER);

    // Buttons
    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Stores "yes" or "no" as the dialog name.
        d.setName(e.getActionCommand());
        d.setVisible(false);
      }
    };

    JButton ok = new JButton("Yes");
    ok.setName("yes");
    ok.setActionCommand("yes");
    JButton cancel = new JButton("No");
    cancel.setActionCommand("no");
    cancel.setName("no");

    ok.addActionListener(al);
    cancel.addActionListener(al);
    JPanel buttons = new JPanel();
    buttons.add(cancel);
    buttons.add(ok);
    buttons.setPreferredSize(new Dimension(100, 35));
    buttons.setOpaque(false);

    d.getContentPane().add(buttons, BorderLayout.SOUTH);

    int w = 400, h = 120;
    d.setSize(w, h);

    Dimension scd = Toolkit.getDefaultToolkit().getScreenSize();
    d.setLocation((scd.width / 2) - (w / 2), (scd.height / 2) - h / 2);
    GUIUtil.registerEscapeAndCtrlEnterKeys(d, cancel, ok);
    d.setVisible(true);
    d.dispose();
    // A null name gives true, "yes" gives true, and only "no" gives false.
    return ((d.getName() == null) || !(d.getName().equals("no")));

  }

  /**
   * Edits a rule element in a form of fourteen rows and returns the rule's name on OK, or null on
   * cancel. Rows are pre-filled from the element's attributes; missing position and level
   * attributes default to "1" and "*". On OK the element is changed in place.
   */
  public static String createRuleFromUser(Frame ref, final Element rule) {
    final JPanel mainPanel = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridy = 0;
    c.gridx = 0;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.insets = new Insets(1, 1, 1, 1);
    // Totals the row heights returned by addAttributePanel; each row reports 20, so fourteen rows
    // give h = 280, a panel height of 285 and a dialog height of 380.
    int h = 0;
    Color backcolor = new Color(240, 248, 255);

    mainPanel.setBackground(backgroundColor);

    int w = 400;
    h += addAttributePanel("Rule Name", "name", rule.getAttribute("name"), mainPanel, c, w);
    h += addAttributePanel("XML Tag", "tag", rule.getAttribute("tag"), mainPanel, c, w);
    h += addAttributePanel("HTML Tag", "html", rule.getAttribute("html"), mainPanel, c, w);
    h += addAttributePanel("Parent rule", "defaultParent", rule.getAttribute("defaultParent"), mainPanel, c, w);
    h += addAttributePanel("Start Consume", "startConsume", rule.getAttribute("startConsume"), mainPanel, c, w);
    h += addAttributePanel("Start Look Ahead", "startLookAhead", rule.getAttribute("startLookAhead"), mainPanel, c, w);
    h += addAttributePanel("End Consume", "endConsume", rule.getAttribute("endConsume"), mainPanel, c, w);
    h += addAttributePanel("End Look Ahead", "endLookAhead", rule.getAttribute("endLookAhead"), mainPanel, c, w);
    h += addAttributePanel("Minimum Position", "minPos", rule.hasAttribute("minPos") ? rule.getAttribute("minPos") : "1",
        mainPanel, c, w);
    h += addAttributePanel("Maximum Position", "maxPos", rule.hasAttribute("maxPos") ? rule.getAttribute("maxPos") : "*",
        mainPanel, c, w);
    h += addAttributePanel("Minimum Level", "minLevel", rule.hasAttribute("minLevel") ? rule.getAttribute("minLevel")
        : "1", mainPanel, c, w);
    h += addAttributePanel("Maximum Level", "maxLevel", rule.hasAttribute("maxLevel") ? rule.getAttribute("maxLevel")
        : "*", mainPanel, c, w);
    // A list with more than one value becomes a combo box, and its first entry is the default
    // shown ("false" for atomic, "true" for neverEmpty).
    h += addAttributePanel("Atomic", "atomic", Arrays.asList(new String[] { "false", "true" }), mainPanel, c, w);
    h += addAttributePanel("Never Empty", "neverEmpty", Arrays.asList(new String[] { "true", "false" }), mainPanel, c, w);

    // A filler label with vertical weight takes up the extra height, so the rows stay packed at
    // the top.
    c.weighty = 1;
    mainPanel.add(new JLabel(""), c);

    mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
    mainPanel.setPreferredSize(new Dimension(200, h + 5));
    mainPanel.setSize(new Dimension(200, h + 5));

    final JDialog d = new JDialog(ref, "Rule Creation", true);
    d.getContentPane().setLayout(new BorderLayout());
    d.getContentPane().setBackground(backgroundColor);

    d.getContentPane().add(mainPanel, BorderLayout.CENTER);

    // Buttons
    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if ("OK".equals(e.getActionCommand())) {
          // Assumes the first row in mainPanel is the rule-name row and that its value field is
          // child 1, after the label. Reordering the rows or their children would break this cast.
          JTextField tf = (JTextField) ((JPanel) mainPanel.getComponent(0)).getComponent(1);
          // An empty name shows an error and returns without hiding the dialog, so the form stays
          // open.
          if ("".equals(tf.getText())) {
            JOptionPane.showMessageDialog(d, "The rule must have a name", "No name", JOptionPane.ERROR_MESSAGE);
            return;
          }
        }

        d.setName(e.getActionCommand());
        d.setVisible(false);
      }
    };

    JButton ok = new JButton("Ok");
    ok.setName("ok");
    ok.setActionCommand("OK");
    JButton cancel = new JButton("Cancel");
    cancel.setActionCommand("CANCEL");
    cancel.setName("cancel");

    ok.addActionListener(al);
    cancel.addActionListener(al);
    JPanel buttons = new JPanel();
    buttons.add(cancel);
    buttons.add(ok);
    buttons.setPreferredSize(new Dimension(100, 35));
    buttons.setOpaque(false);

    d.getContentPane().add(buttons, BorderLayout.SOUTH);

    d.setSize(w, h + 100);

    Dimension scd = Toolkit.getDefaultToolkit().getScreenSize();
    // Centres vertically using the actual dialog height, which is h + 100.
    d.setLocation((scd.width / 2) - (w / 2), (scd.height / 2) - (d.getHeight() / 2));
    GUIUtil.registerEscapeAndCtrlEnterKeys(d, cancel, ok);
    d.setVisible(true);
    d.dispose();
    // on OK, copy the values of the attribute panels into the rule
    if ((d.getName() != null) && (d.getName().equals("OK"))) {
      // Only panels named "attr_" plus an attribute name are read, and the attribute name is the
      // suffix after that prefix.
      for (int i = 0; i < mainPanel.getComponentCount(); i++) {
        Component comp = mainPanel.getComponent(i);
        if (comp instanceof JPanel) {
          if (comp.getName() != null && comp.getName().startsWith("attr_")) {
            JPanel subPanel = (JPanel) comp;
            String attrName = subPanel.getName().substring("attr_".length());
            String attrValue = null;

            for (int j = 0; j < subPanel.getComponentCount(); j++) {
              Component subc = subPanel.getComponent(j);
              // A row holding an unselected check box leaves its attribute untouched.
              if (subc instanceof JCheckBox && !((JCheckBox) subc).isSelected()) {
                attrValue = null;
                break;
              }
              if (subc instanceof JTextField) {
                // Empty text is still written, so a blank Start Consume field sets startConsume to
                // "".
                attrValue = ((JTextField) subc).getText();

              } else if (subc instanceof JComboBox) {
                // A combo box built from a non-empty list always has a selected item, so toString
                // is called on a real value.
                attrValue = ((JComboBox) subc).getSelectedItem().toString();
              }
            }

            if (attrValue != null) {

              rule.setAttribute(attrName, attrValue);
            }
          }
        }

      }
      // Reads the name back from the element just updated.
      return rule.getAttribute("name");

    } else {
      return null;
    }
  }

  private static int addAttributePanel(String text, String attName, String defValue, JPanel mainPanel,
      GridBagConstraints c, int width) {
    // Wraps a single default value in a one-item list; a null default gives an empty text field.
    return addAttributePanel(text, attName, (defValue == null) ? null : Collections.singletonList(defValue), mainPanel,
        c, width);
  }

  /**
   * Adds one labelled row at the current grid row and returns its fixed height of 20. A list with
   * two or more values gives a combo box; one value or null gives a text field.
   */
  private static int addAttributePanel(String text, String attName, List values, JPanel mainPanel,
      GridBagConstraints c, int width) {

    Font font = new Font("Times", Font.PLAIN, 12);
    final JComponent value;
    if (values != null && values.size() > 1) {
      value = new JComboBox(new Vector(values));

    } else if (values != null) {
      value = new JTextField(values.get(0).toString());
    } else {
      value = new JTextField();
    }
    value.setFont(font);
    JLabel label = new JLabel(text);
    label.setPreferredSize(new Dimension(150, 20));
    label.setOpaque(false);
    JPanel all = new JPanel(new BorderLayout());
    all.setOpaque(false);

    all.setName(new StringBuffer("attr_").append(attName).toString());
    all.setPreferredSize(new Dimension(width, 20));
    all.setSize(new Dimension(width, 20));
    all.setMinimumSize(new Dimension(width, 20));

    all.add(label, BorderLayout.WEST);
    all.add(value, BorderLayout.CENTER);
    // Attributes whose names start with "start" or "end" get the arrow-insert buttons. The cast
    // assumes these rows were given at most one value.
    if (attName.startsWith("start") || attName.startsWith("end")) {
      all.add(getSpecialCharPanel((JTextField) value), BorderLayout.EAST);
    }

    mainPanel.add(all, c);
    // The constraints object is shared by all rows, so moving gridy on makes the next call place
    // its row below this one.
    c.gridy++;
    // The height comes from the setSize call above, not from layout, so it is 20 even before the
    // dialog is shown.
    return (all.getHeight());
  }

  /**
   * Builds a 48-pixel-wide row of three buttons, each inserting its own arrow character into the
   * given field.
   */
  private static JPanel getSpecialCharPanel(final JTextField tf) {
    JPanel p = new JPanel(new GridLayout(1, 3));
    p.setOpaque(false);
    Font font = new Font("Times", Font.PLAIN, 10);
    Insets ins = new Insets(0, 0, 0, 0);
    JButton sof = new JButton("\u21B8");
    sof.setToolTipText("Start of file");
    sof.setFont(font);
    sof.setMargin(ins);
    sof.setOpaque(false);
    JButton sol = new JButton("\u21B5");
    sol.setToolTipText("Start of line");
    sol.setMargin(ins);
    sol.setOpaque(false);
    sol.setFont(font);
    JButton eol = new JButton("\u21B4");
    eol.setToolTipText("End of line");
    eol.setFont(font);
    eol.setOpaque(false);
    eol.setMargin(ins);
    // inserts the button's character at the caret
    ActionListener al = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // A caret position of -1 is treated as the start of the text.
        int pos = tf.getCaretPosition();
        if (pos == -1)
          pos = 0;

        // Splits the text at the caret and inserts the button's label there; for example, "abc"
        // with the caret at 1 becomes "a↵bc".
        String newText = new StringBuffer(tf.getText().substring(0, pos)).append(
            ((JButton) e.getSource()).getText()).append(tf.getText().substring(pos)).toString();
        tf.setText(newText);

        // Moves the caret just past the inserted character and gives focus back to the field,
        // which the button click took away.
        tf.setCaretPosition(pos + 1);
        tf.requestFocus();

      }
    };
    sof.addActionListener(al);
    sol.addActionListener(al);
    eol.addActionListener(al);
    p.add(sof);
    p.add(sol);
    p.add(eol);
    p.setPreferredSize(new Dimension(48, 20));
    return p;

  }

  /**
   * Opens the rule dialog with no owner frame on a new blank rule, then prints the resulting
   * element as indented UTF-8 XML to standard output. Look-and-feel and other errors are printed
   * and otherwise ignored.
   */
  public static void main(String[] args) {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception e) {
      e.printStackTrace();
    }
    try {
      Element rule = createNewDom().createElement("rule");
      createRuleFromUser(null, rule);
      XMLSerializer ser = new XMLSerializer(System.out, new OutputFormat((String) null, "UTF-8", true));
      ser.serialize(rule);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
