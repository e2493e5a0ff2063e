/*
 * Builds an About window that shows program text and offers buttons to check for a new release,
 * open the homepage, report a bug, or close. The release check runs on a separate thread that
 * downloads a small tagged file through a shared WebGet instance. That WebGet reports progress and
 * errors back through update(), which drives the progress bar and dialogs. A checkerRunning flag
 * keeps checks from overlapping; it is set when a check starts and is cleared on the event thread
 * once the check ends, while closing the window cancels any check still running.
 */
package thistime;

import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

class About extends JFrame implements Observer {

  /**
   * True from the moment a check starts until restoreInterface clears it on the event thread;
   * closeForm reads it to decide whether the download must be cancelled.
   */
  private boolean checkerRunning = false;
  /**
   * One WebGet per window, reused for every check, so cancel() in closeForm reaches whichever
   * download is in progress.
   */
  private final WebGet webget = new WebGet();

  About(final Image iconImage) {

    // Registered before anything else so update() receives every observation from the first
    // download onward.
    this.webget.addObserver(this);

    // initialize components
    this.initComponents();

    // miscellaneous
    this.setTitle("About - " + ThisTime.NAME);
    this.setIconImage(iconImage);
    // The header lines are built in both branches; if reading the bundled text fails for any
    // reason, only the header is shown and an error dialog is raised with no parent window.
    try {
      this.aboutText.setText("ThisTime 2.0 (2008-03-30)\n"
                             + "Copyright 2008 Jane Roe\n"
                             + "jane.roe@mail.example\n"
                             + "http://thistime-home.example/\n\n"
                             + ResourceManipulator.resourceAsString("/thistime/resources/about_text.txt"));
    } catch (Exception e) {
      this.aboutText.setText("ThisTime 2.0 (2008-03-30)\n"
                             + "Copyright 2008 Jane Roe\n"
                             + "jane.roe@mail.example\n"
                             + "http://thistime-home.example/");
      SwingManipulator.showErrorDialog(null, this.getTitle(),
                                       "(INTERNAL) Failed to read \"About\" text from JAR file.");
    }
    this.aboutText.setToolTipText("About ThisTime");
    // Moves the caret back to the start after setText so the scroll pane opens at the first line.
    this.aboutText.setCaretPosition(0);
    // Uses a plain Dialog font two points smaller than the text area's default size.
    this.aboutText.setFont(new Font("Dialog", Font.PLAIN, this.aboutText.getFont().getSize() - 2));

    // actions
    this.addWindowListener(new WindowAdapter() {

      @Override
      public void windowClosing(WindowEvent e) {
        closeForm();
      }
    });
    this.checkButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        checkForNewRelease();
      }
    });
    this.homeButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        // Opens the browser only where the Desktop API is supported; any failure, including a bad
        // URI, is swallowed, so the click then does nothing visible.
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().browse(new URI("http://thistime-home.example/"));
          } catch (Exception ex) {
            // silent handling
          }
        }
      }
    });
    this.bugButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        if (Desktop.isDesktopSupported()) {
          try {
            Desktop.getDesktop().browse(new URI("http://sourceforge.net/tracker/?func=add&group_id=GROUP_ID&atid=TRACKER_ID"));
          } catch (Exception ex) {
            // silent handling
          }
        }
      }
    });
    this.closeButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        closeForm();
      }
    });

    // miscellaneous
    this.progress.setStringPainted(true);
    // The bar stays hidden until checkForNewRelease shows it, and is hidden again when a check
    // finishes.
    this.progress.setVisible(false);

    // Escape anywhere in the focused window clicks the Close button, which runs the same closeForm
    // path as the button itself.
    this.aboutPane.getInputMap(JScrollPane.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_CLOSE_BUTTON");
    this.aboutPane.getActionMap().put("ESCAPE_CLOSE_BUTTON", new AbstractAction() {

      public void actionPerformed(ActionEvent e) {
        closeButton.doClick();
      }
    });

    // display form
    this.setLocationRelativeTo(null);
  }

  /**
   * Hides the window instead of disposing it, so the same instance, with its text and WebGet, can
   * be shown again.
   */
  private void closeForm() {

    if (this.checkerRunning) {
      this.webget.cancel();
    }

    setVisible(false);
  }

  /**
   * Runs on the event thread from the button; the flag check plus the disabled button mean a
   * second click while a check is active returns at once. The network work is moved to a new
   * thread so the window stays responsive.
   */
  private synchronized void checkForNewRelease() {

    // prevent spawning of multiple checkers
    if (this.checkerRunning) {
      return;
    }
    this.checkerRunning = true;

    // update GUI and fields
    this.checkButton.setEnabled(false);

    this.progress.setIndeterminate(true);
    this.progress.setString("Waiting");
    this.progress.setVisible(true);

    Thread t = new Thread(new Runnable() {

      public void run() {

        // obtain latest release information
        URL url = null;
        try {
          url = new URL("http://thistime-home.example/latest.txt");
        } catch (Exception e) {
          SwingManipulator.showWarningDialog(About.this, About.this.getTitle(),
                                             "(INTERNAL) Invalid URL for retrieval.");

          restoreInterface();
          return;
        }

        StringBuilder contents = new StringBuilder();
        // Fills contents with the downloaded text and returns whether the download succeeded; on
        // failure only the interface is restored here.
        boolean success = About.this.webget.get(url, "latest release information", contents);

        if (!success) {
          restoreInterface();
          return;
        }

        // retrieve version information; a download link off the program's website is not taken
        Matcher m = Pattern.compile("(?s)" + Pattern.quote("<version>") + "(.*)" + Pattern.quote("</version>")
                                    + ".*" + Pattern.quote("<date>") + "(.*)" + Pattern.quote("</date>")
                                    + ".*" + Pattern.quote("<link>") + "(https?://thistime-home\\.example/[^<\\s]*)" + Pattern.quote("</link>")
                                    + ".*" + Pattern.quote("<about>") + "(.*)" + Pattern.quote("</about>")).matcher(contents);

        // The DOTALL pattern needs the version, date, link and about tags in that order, with
        // anything between them. The link must be http or https on the program's own host and
        // contain no whitespace or '<'. Each group is greedy, so if a tag repeats, a group
        // stretches to the last closing tag of that name.
        if (m.find()) {
          String version = m.group(1);
          String date = m.group(2);
          String link = m.group(3);
          String about = m.group(4);

          // Dates are compared as strings, which orders them correctly only for fixed-width,
          // most-significant-first forms. Any later remote date offers the download; the version
          // only picks the wording. For example, a current version of 2.0 and a remote 2.1 gives
          // major, while the same 2.0 with a later date gives minor.
          if (ThisTime.DATE.compareTo(date) < 0) {
            boolean major;
            try {
              major = Double.parseDouble(ThisTime.VERSION) < Double.parseDouble(version);
            } catch (NumberFormatException e) {
              // a version that is no plain number, such as 2.1.1, is offered as a minor update
              major = false;
            }
            // ask user whether to download new release
            int choice = SwingManipulator.showOptionTextDialog(About.this, "A new release of ThisTime is available",
                                        "ThisTime " + version + " (" + date + ") is available for download. "
                                        + (major ?
                                          "This is a major update and is strongly recommended." :
                                          "This is a minor update and is recommended if you are currently experiencing difficulties.")
                                        + "\n\n" + about,
                                        8, "Check for New Release - " + About.this.getTitle(), JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
                                        null, new String[]{"Download Now", "Cancel"}, 0);

            // Index 0 is "Download Now"; any other result, such as Cancel, leaves the link
            // unopened.
            if ((choice == 0) && Desktop.isDesktopSupported()) {
              try {
                Desktop.getDesktop().browse(new URI(link));
              } catch (Exception ex) {
                // silent handling
              }
            }
          } else {
            // Reached when the remote date equals or precedes this build's date.
            SwingManipulator.showInfoDialog(About.this, "Check for New Release - " + About.this.getTitle(),
                                            "No new release",
                                            "This release of ThisTime 2.0 (2008-03-30) is already up-to-date.",
                                            5);
          }
        } else {
          // Reached when the tags are missing or out of order, or the link is not on the program's
          // host.
          SwingManipulator.showWarningDialog(About.this, "Check for New Release - " + About.this.getTitle(),
                                             "ThisTime is unable to parse the information retrieved from the "
                                             + "ThisTime website; please try again later. If the problem persists, please visit the homepage manually.");
        }

        // restore GUI and form
        restoreInterface();
      }

      // Called on every exit path of the worker, whether the URL is invalid, the download fails or
      // the check finishes, so the button and flag are always reset. All changes run in one
      // event-thread task, so the flag clears only together with the button being re-enabled.
      private void restoreInterface() {
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            About.this.checkButton.setEnabled(true);

            About.this.progress.setVisible(false);

            About.this.checkerRunning = false;
          }
        });
      }
    });
    t.start();
  }

  /**
   * Receives WebGet observations, which may arrive from the worker thread, and maps each type to a
   * progress bar change or a dialog; types not listed here are ignored.
   */
  public void update(Observable o, Object arg) {

    WebGet.Observation obs = (WebGet.Observation) arg;

    switch (obs.observationType) {
      case PROGRESS_TEXT:
        // Passes -1 in place of a percentage, since this observation carries only text.
        SwingManipulator.updateProgressBar(this.progress, (String) obs.value, -1);
        break;

      case PROGRESS_TEXT_PERCENT:
        // The value must be a two-element array holding the text first and an Integer percentage
        // second; any other shape fails the casts.
        SwingManipulator.updateProgressBar(this.progress, (String) ((Object[]) obs.value)[0], (Integer) ((Object[]) obs.value)[1]);
        break;

      case COMPLETED:
        // Hidden through invokeLater so the component is changed on the event thread.
        SwingUtilities.invokeLater(new Runnable() {

          public void run() {
            progress.setVisible(false);
          }
        });
        break;

      case ERROR:
        // Quotes the raw message from WebGet ahead of the explanation; the worker then restores
        // the interface once get returns false.
        SwingManipulator.showErrorDialog(this, "Check for New Release - " + this.getTitle(),
                                         "\"" + obs.value + "\"\n" + ThisTime.NAME
                                         + " is currently unable to download information about the latest release from the "
                                         + ThisTime.NAME + " website; please try again later. If the problem persists, please visit the homepage manually.");
        break;

      case WARNING:
        SwingManipulator.showWarningDialog(this, "Check for New Release - " + this.getTitle(),
                                           "\"" + obs.value + "\"\n" + ThisTime.NAME + " will try to continue checking for a new release.");
        break;
    }
  }

  /**
   * Creates every component field declared at the end of the class; the constructor calls it
   * before touching any of them, as they are null until then.
   */
  private void initComponents() {

    this.title = new JLabel();
    this.aboutPane = new JScrollPane();
    this.aboutText = new JTextArea();
    this.closeButton = new JButton();
    this.buttonsPanel = new JPanel();
    this.checkButton = new JButton();
    this.homeButton = new JButton();
    this.bugButton = new JButton();
    this.progress = new JProgressBar();

    this.setResizable(false);

    this.title.setHorizontalAlignment(SwingConstants.CENTER);
    // Each icon is loaded from the classpath, so these resources must be bundled with the classes.
    this.title.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/splashscreen.png")));

    this.aboutText.setColumns(20);
    this.aboutText.setEditable(false);
    this.aboutText.setFont(this.aboutText.getFont());
    this.aboutText.setLineWrap(true);
    this.aboutText.setRows(5);
    this.aboutText.setTabSize(4);
    this.aboutText.setWrapStyleWord(true);
    this.aboutPane.setViewportView(this.aboutText);

    this.closeButton.setMnemonic(KeyEvent.VK_C);
    this.closeButton.setText("Close");
    this.closeButton.setNextFocusableComponent(this.closeButton);

    // One row with as many equal-width columns as buttons added.
    this.buttonsPanel.setLayout(new GridLayout(1, 0));

    this.checkButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/lightning.png")));
    this.checkButton.setMnemonic(KeyEvent.VK_N);
    // The two-line HTML label underlines N to match the mnemonic, since HTML text does not draw
    // the mnemonic underline itself.
    this.checkButton.setText("<html>Check for<br /><u>N</u>ew Release</html>");
    this.checkButton.setIconTextGap(8);
    this.checkButton.setNextFocusableComponent(this.checkButton);
    this.buttonsPanel.add(this.checkButton);

    this.homeButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/house.png")));
    this.homeButton.setMnemonic(KeyEvent.VK_H);
    this.homeButton.setText("<html>Visit<br /><u>H</u>omepage</html>");
    this.homeButton.setIconTextGap(8);
    this.homeButton.setNextFocusableComponent(this.homeButton);
    this.buttonsPanel.add(this.homeButton);

    this.bugButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/bug.png")));
    this.bugButton.setMnemonic(KeyEvent.VK_B);
    this.bugButton.setText("<html>Report<br /><u>B</u>ug</hmtl>");
    this.bugButton.setIconTextGap(8);
    this.bugButton.setNextFocusableComponent(this.bugButton);
    this.buttonsPanel.add(this.bugButton);

    // Shrinks the progress bar's font by two points, matching the smaller text above.
    this.progress.setFont(this.progress.getFont().deriveFont(this.progress.getFont().getSize() - 2f));

    GroupLayout layout = new GroupLayout(this.getContentPane());
    this.getContentPane().setLayout(layout);
    // Title, text pane and button row share one full-width column of preferred width 369 that may
    // stretch. The bottom row keeps the progress bar at 247 and Close at 74, with a gap between
    // them that absorbs any extra width.
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addGroup(
          layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
            this.buttonsPanel, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE).addComponent(
            this.aboutPane, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE).addComponent(
            this.title, GroupLayout.Alignment.CENTER, GroupLayout.DEFAULT_SIZE, 369, Short.MAX_VALUE).addGroup(
            layout.createSequentialGroup().addComponent(
              this.progress, GroupLayout.PREFERRED_SIZE, 247, GroupLayout.PREFERRED_SIZE).addPreferredGap(
              LayoutStyle.ComponentPlacement.RELATED, 48, Short.MAX_VALUE).addComponent(
              this.closeButton, GroupLayout.PREFERRED_SIZE, 74, GroupLayout.PREFERRED_SIZE))).addContainerGap()));
    // Top to bottom: title, text pane (preferred 237, may grow), button row fixed at 35, then the
    // progress bar and Close side by side.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
        layout.createSequentialGroup().addContainerGap().addComponent(
          this.title).addPreferredGap(
          LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
          this.aboutPane, GroupLayout.DEFAULT_SIZE, 237, Short.MAX_VALUE).addPreferredGap(
          LayoutStyle.ComponentPlacement.UNRELATED).addComponent(
          this.buttonsPanel, GroupLayout.PREFERRED_SIZE, 35, GroupLayout.PREFERRED_SIZE).addPreferredGap(
          LayoutStyle.ComponentPlacement.RELATED).addGroup(
          layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(
            this.progress, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(
            this.closeButton, GroupLayout.PREFERRED_SIZE, 27, GroupLayout.PREFERRED_SIZE)).addContainerGap()));

    // Sizes the frame to the layout's preferred sizes; because the frame is not resizable, this
    // size stays fixed.
    this.pack();
  }
  /**
   * Created in initComponents; referenced from listeners, the worker thread and update().
   */
  private JTextArea aboutText;
  private JScrollPane aboutPane;
  private JLabel title;
  private JButton closeButton;
  private JButton checkButton;
  private JButton homeButton;
  private JButton bugButton;
  private JPanel buttonsPanel;
  private JProgressBar progress;
}
