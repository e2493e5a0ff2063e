/*
 * Builds, once per class load, a list of labels for the platform's time zones and shows it in a
 * frame that sets the chosen zone on the owning ClockUnit. The static initializer groups zones by
 * raw offset, then by identical rules, and keeps one zone per group behind a label such as
 * "(GMT+05:30) Calcutta, Colombo". Each keystroke in the find field re-filters the shared
 * QuickFindListModel, and any model change clears the list selection, which disables OK. OK, or
 * Enter, passes the selected label's zone to the parent and hides the frame. Cancel, Escape and
 * closing the window only hide it, so the frame can be shown again.
 */
package thistime;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class TimeZoneSelector extends JFrame {

    /**
     * Labels in the order the list shows them, filled at the end of the static initializer from
     * the sorted pairs.
     */
    private static final String[] TIMEZONE_STRINGS;
    /**
     * Maps each label back to the zone chosen to stand for its group; the OK handler resolves the
     * selected label through it.
     */
    private static final Map<String, TimeZone> TIMEZONE_STRING_TO_OBJECT_MAP = new HashMap<String, TimeZone>();

    static {
        // Matches display names of the form GMT+hh:mm or GMT-hh:mm, used to drop zones that only
        // have a numeric name.
        Pattern normalizedCustomIdFormat = Pattern.compile("GMT[\\+\\-][0-9]{2}\\:[0-9]{2}");
        // Per raw offset, the first zone met for each distinct rule set; these zones serve as
        // group keys.
        Map<Integer, List<TimeZone>> rawOffsetToDifferentRulesTimeZonesMap = new HashMap<Integer, List<TimeZone>>();
        // Keyed by those first zones, each list holds every zone sharing that key's rules,
        // starting with the key itself.
        Map<TimeZone, List<TimeZone>> sameRulesTimeZonesMap = new HashMap<TimeZone, List<TimeZone>>();
        for (String id : TimeZone.getAvailableIDs()) {
            TimeZone tz = TimeZone.getTimeZone(id);
            if (normalizedCustomIdFormat.matcher(tz.getDisplayName()).matches()) {
                // don't want "custom" time zones
                continue;
            }
            int rawOffset = tz.getRawOffset();
            List<TimeZone> rawOffsetTimeZones = rawOffsetToDifferentRulesTimeZonesMap.get(rawOffset);
            if (rawOffsetTimeZones == null) {
                rawOffsetTimeZones = new ArrayList<TimeZone>();
                rawOffsetToDifferentRulesTimeZonesMap.put(rawOffset, rawOffsetTimeZones);
            }
            boolean differentRules = true;
            // A new zone is compared only with the keys at its own raw offset; the first with
            // equal rules absorbs it, so a group's key is the zone that came first in
            // getAvailableIDs order.
            for (TimeZone t : rawOffsetTimeZones) {
                if (tz.hasSameRules(t)) {
                    differentRules = false;
                    sameRulesTimeZonesMap.get(t).add(tz);
                    break;
                }
            }
            // No match means a new rule set, so the zone starts its own group with itself as the
            // only member.
            if (differentRules) {
                rawOffsetTimeZones.add(tz);
                List<TimeZone> sameRulesTimeZones = new ArrayList<TimeZone>();
                sameRulesTimeZones.add(tz);
                sameRulesTimeZonesMap.put(tz, sameRulesTimeZones);
            }
        }
        for (Entry<Integer, List<TimeZone>> me : rawOffsetToDifferentRulesTimeZonesMap.entrySet()) {
            int rawOffset = me.getKey();
            // Example: a raw offset of 19800000 ms gives 330 minutes, so h=5, m=30 and the prefix
            // "GMT+05:30"; -12600000 ms gives 210 after the sign flip, so "GMT-03:30".
            int offsetMinutes = rawOffset / 60000;
            boolean negative = false;
            if (offsetMinutes < 0) {
                negative = true;
                offsetMinutes = -offsetMinutes;
            }
            int h = offsetMinutes / 60;
            int m = offsetMinutes - (h * 60);
            String gmtOffset = "GMT" + (negative ? "-" : "+") + (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
            for (TimeZone tz : me.getValue()) {
                List<String> sameRulesIds = new ArrayList<String>();
                for (TimeZone t : sameRulesTimeZonesMap.get(tz)) {
                    String id = t.getID();
                    // Keeps only the text after the last slash, with underscores as spaces, so
                    // "America/New_York" becomes "New York".
                    sameRulesIds.add(id.substring(id.lastIndexOf("/") + 1).replace('_', ' '));
                }
                // Sorting puts equal short names next to each other, so comparing each name with
                // the one before it is enough to skip repeats.
                Collections.sort(sameRulesIds);
                StringBuilder sb = new StringBuilder("(" + gmtOffset + ") ");
                String prev = null;
                for (String s : sameRulesIds) {
                    if (s.equals(prev)) {
                        continue;
                    }
                    sb.append(s).append(", ");
                    prev = s;
                }
                // Drops the trailing ", ". A group always holds at least its key zone, so at least
                // one name was appended.
                sb.delete(sb.length() - 2, sb.length());
                TIMEZONE_STRING_TO_OBJECT_MAP.put(sb.toString(), tz);
            }
        }
        List<Pair<Integer, String>> descriptions = new ArrayList<Pair<Integer, String>>();
        for (Entry<String, TimeZone> me : TIMEZONE_STRING_TO_OBJECT_MAP.entrySet()) {
            descriptions.add(new Pair<Integer, String>(me.getValue().getRawOffset(), me.getKey()));
        }
        // Each pair puts the zone's raw offset first and its label second; the list order is
        // whatever Pair's ordering gives.
        Collections.sort(descriptions);
        TIMEZONE_STRINGS = new String[descriptions.size()];
        for (int i = 0; i < descriptions.size(); i++) {
            TIMEZONE_STRINGS[i] = descriptions.get(i).e2;
        }
    }

    /**
     * Owning clock. It supplies the title, the always-on-top state, the icon and the position, and
     * it receives the chosen zone.
     */
    private final ClockUnit parent;
    /**
     * Filtered view over the static labels, shared by the find field and the list.
     */
    private final QuickFindListModel model;

    TimeZoneSelector(ClockUnit parent) {
        this.parent = parent;
        this.model = new QuickFindListModel(TIMEZONE_STRINGS);
        initComponents();
        setTitle("Select Time Zone - " + this.parent.getTitle());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window goes through Cancel, so it only hides the frame.
                // DO_NOTHING_ON_CLOSE keeps Swing from hiding or disposing it first.
                cancelButton.doClick();
            }
        });
        try {
            // Copies the parent's always-on-top state so the selector is not hidden behind the
            // clock. If setting it throws, the frame keeps its default.
            setAlwaysOnTop(this.parent.isAlwaysOnTop());
        } catch (Exception e) {
            // ignore
        }
        List<Image> icons = this.parent.getIconImages();
        if (!icons.isEmpty()) {
            setIconImage(icons.get(0));
        }
        // All three document events re-filter with the field's current text, so typing, deleting
        // and pasting all narrow the list.
        findField.getDocument().addDocumentListener(new DocumentListenerAdapter() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                model.quickFind(SwingManipulator.getTextJTextField(findField));
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                model.quickFind(SwingManipulator.getTextJTextField(findField));
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                model.quickFind(SwingManipulator.getTextJTextField(findField));
            }
        });
        SwingManipulator.addStandardEditingPopupMenu(new JTextField[] {findField});
        list.setModel(model);
        // Clearing the selection here means OK starts disabled at the check further down.
        list.clearSelection();
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // OK is usable only while a row is selected.
                okButton.setEnabled(!list.isSelectionEmpty());
            }
        });
        // Any filter change clears the selection, and that in turn disables OK, so a row that was
        // filtered away cannot stay selected.
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                list.clearSelection();
            }
            @Override
            public void intervalRemoved(ListDataEvent e) {
                list.clearSelection();
            }
            @Override
            public void contentsChanged(ListDataEvent e) {
                list.clearSelection();
            }
        });
        okButton.setEnabled(!list.isSelectionEmpty());
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String tz = (String) list.getSelectedValue();
                // Guards the Enter path and a stale selection; with nothing selected the frame
                // just hides.
                if (tz != null) {
                    TimeZoneSelector.this.parent.setTimeZone(TIMEZONE_STRING_TO_OBJECT_MAP.get(tz));
                }
                setVisible(false);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        // WHEN_IN_FOCUSED_WINDOW lets Enter fire OK whichever of these holds focus. doClick does
        // nothing while OK is disabled, so Enter does nothing with no row selected.
        for (JComponent c : new JComponent[] {findField, list}) {
            c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "ENTER_OK_BUTTON");
            c.getActionMap().put("ENTER_OK_BUTTON", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    okButton.doClick();
                }
            });
        }
        for (JComponent c : new JComponent[] {findField, list, buttonsPanel}) {
            c.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE_CANCEL_BUTTON");
            c.getActionMap().put("ESCAPE_CANCEL_BUTTON", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    cancelButton.doClick();
                }
            });
        }
        // Up or Down in the find field moves focus to the list. Once the list has focus, its own
        // focused key bindings take precedence for arrow navigation.
        for (int key : new int[] {KeyEvent.VK_UP, KeyEvent.VK_DOWN}) {
            findField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), "ARROW_" + key + "_TO_LIST");
            findField.getActionMap().put("ARROW_" + key + "_TO_LIST", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    list.requestFocus();
                }
            });
        }
        // Runs after pack in initComponents, so the frame is centred over the clock at its final
        // size.
        setLocationRelativeTo(this.parent);
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        findLabel = new JLabel();
        findField = new JTextField();
        scrollPane = new JScrollPane();
        list = new JList<String>();
        buttonsPanel = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        // Leaves closing to the windowClosing listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

        findLabel.setDisplayedMnemonic('f');
        findLabel.setLabelFor(findField);
        findLabel.setText("Find:");

        // Single selection makes getSelectedValue the only choice the OK handler needs to read.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scrollPane.setViewportView(list);

        // One row with any number of columns, so the two buttons share the width equally.
        buttonsPanel.setLayout(new GridLayout(1, 0));

        // The icons load from the classpath. If a resource is missing, getResource returns null
        // and building the frame fails.
        okButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/tick.png"))); // NOI18N
        okButton.setMnemonic('o');
        okButton.setText("OK");
        buttonsPanel.add(okButton);

        cancelButton.setIcon(new ImageIcon(getClass().getResource("/thistime/resources/cross.png"))); // NOI18N
        cancelButton.setMnemonic('c');
        cancelButton.setText("Cancel");
        buttonsPanel.add(cancelButton);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The find row sits on top, the list takes the extra space, and the button row keeps a
        // fixed height of 34.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(scrollPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(buttonsPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(findLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(findField, GroupLayout.DEFAULT_SIZE, 252, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(findLabel)
                    .addComponent(findField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(buttonsPanel, GroupLayout.PREFERRED_SIZE, 34, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Sizes the frame from the preferred sizes before the constructor positions it.
        pack();
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JPanel buttonsPanel;
    private JButton cancelButton;
    /**
     * Its text drives the model's quick find.
     */
    private JTextField findField;
    private JLabel findLabel;
    private JList list;
    private JButton okButton;
    private JScrollPane scrollPane;
    // End of variables declaration//GEN-END:variables

}
