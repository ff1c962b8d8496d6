/*
 * Shows a certificate's details and its expected SHA-256 fingerprint, and lets the user type the
 * fingerprint obtained another way to compare them. Every key event in the entry field reruns
 * checkFingerprints, which normalises both strings, shows a match or mismatch message, colours the
 * entered text and enables or disables the accept buttons of the enclosing dialog. Those buttons
 * are found by their localised labels, so the panel only works with a JDialog whose option buttons
 * use the FINGERPRINT_ACCEPT and FINGERPRINT_ACCEPT_PERM texts, as DeviceX509TrustManager builds
 * with JOptionPane.
 */
package hmi.browserLauncher.components;

import hmi.browserLauncher.utils.LocalizationUtils;
import hmi.browserLauncher.utils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * An SSL/TLS certificate verification panel dialog.
 * <p>
 * Can be used for server certificates and when displaying
 * the cause of a certificate error, a non-trusted server
 * certificate.</p>
 *
 */
@SuppressWarnings("serial")
public class AcceptCertPanel extends JPanel {

    /**
     * static initializer for ui
     */
    static {
        // Runs once, when the class loads, so the look and feel is set before any panel builds its
        // components.
        Utils.setLookAndFeel();
    }
        
    /**
     * Creates the panel showing a certificate and its fingerprint
     * so the user can verify it.
     * @param infoTitel the certificate source shown in the explanation header
     * @param certInfo a human readable certificate info
     * @param sha256 the digest
     * @param isSpoofing true for spoofing detection
     */
    public AcceptCertPanel(String infoTitel, String certInfo, String sha256, boolean isSpoofing) {
       // Must come first: every component field is null until initComponents creates it.
       initComponents();
       this.setPreferredSize(new Dimension(800, 500));

        // The read-only areas take the label's background so they read as plain text rather than
        // input fields.
        certificate.setBackground(labelFingerprintExplanation.getBackground());
        certificate.setText(LocalizationUtils.getString(certInfo));

        fingerprint.setBackground(labelFingerprintExplanation.getBackground());
        fingerprint.setText(sha256);
        List<String> header = new ArrayList<>();

        if(isSpoofing){
            // In the spoofing case the header gets a leading "!", the title and a warning title,
            // then a warning message. For example, title "T" gives "!T: " followed by the
            // localised warning title.
            header.add("!"+infoTitel + ": " + LocalizationUtils.getString("FINGERPRINT_CHANGED_WARNING_TITLE"));
            header.add(LocalizationUtils.getString("FINGERPRINT_CHANGED_WARNING_MESSAGE"));
        }else{
            header.add(infoTitel + ": " + LocalizationUtils.getString("FINGERPRINT_NO_VERIFY"));
        }
        // The hint line starts with a newline so it is set apart from the warning lines when
        // Utils.toHtmlString joins them.
        header.add("\n"+LocalizationUtils.getString("FINGERPRINT_HINT_CHECK"));
        labelFingerprintExplanation.setText(Utils.toHtmlString(header.toArray(new String[header.size()])));

        // Runs once with an empty entry, so the info label shows " " in black; the panel has no
        // window yet, so no button is touched here.
        checkFingerprints();
    }
    
    /**
     * Tells whether the fingerprint entry field is empty.
     * @return true if no fingerprint was entered
     */
    public boolean enteredFingerprintIsEmpty() {
        // Trimming makes a spaces-only entry count as empty, though an entry of just colons is
        // non-empty here while checkFingerprints strips it to empty.
        return enterFingerprint.getText().trim().isEmpty();
    }

    /**
     * Builds a single-column GridBagLayout with five rows: explanation, certificate, fingerprint,
     * entry field and info label. Rows 1 to 4 have weighty 4, 1, 1 and 5, so extra height is
     * shared among them in that ratio.
     */
    private void initComponents() {

        labelFingerprintExplanation = new JLabel();
        spCertificate = new JScrollPane();
        certificate = new JTextArea();
        spFingerprint = new JScrollPane();
        fingerprint = new JTextArea();
        spEnterFingerprint = new JScrollPane();
        enterFingerprint = new JTextArea();
        labelInfoField = new JLabel();
        setLayout(new GridBagLayout());

        // Placeholder only; the constructor replaces it with the HTML header.
        labelFingerprintExplanation.setText("FINGERPRINT_LABEL"); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 7, 5);
        add(labelFingerprintExplanation, gridBagConstraints);

        spCertificate.setBorder(BorderFactory.createTitledBorder(LocalizationUtils.getString("SERVER_CERTIFICATE")));
        certificate.setEditable(false);
        certificate.setLineWrap(true);
        certificate.setName(""); // NOI18N
        spCertificate.setViewportView(certificate);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 4.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(spCertificate, gridBagConstraints);

        spFingerprint.setBorder(BorderFactory.createTitledBorder(LocalizationUtils.getString("FINGERPRINT_SHA256")));
        spFingerprint.setName(""); // NOI18N
        fingerprint.setEditable(false);
        fingerprint.setLineWrap(true);
        spFingerprint.setViewportView(fingerprint);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(spFingerprint, gridBagConstraints);
        spFingerprint.getAccessibleContext().setAccessibleDescription("");

        spEnterFingerprint.setBorder(BorderFactory.createTitledBorder(LocalizationUtils.getString("FINGERPRINT_TO_VERIFY")));
        spEnterFingerprint.setRequestFocusEnabled(false);
        enterFingerprint.setLineWrap(true);
        // All three key events recheck. keyPressed and keyTyped reach listeners before the
        // character is inserted, so keyReleased is the call that sees the updated text.
        enterFingerprint.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                enterFingerprintKeyPressed(evt);
            }
            public void keyReleased(KeyEvent evt) {
                enterFingerprintKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                enterFingerprintKeyTyped(evt);
            }
        });
        spEnterFingerprint.setViewportView(enterFingerprint);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        add(spEnterFingerprint, gridBagConstraints);

        // Placeholder only; the constructor's call to checkFingerprints overwrites it.
        labelInfoField.setText("Info Field"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.PAGE_END;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 5.0;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(labelInfoField, gridBagConstraints);

    }

    private void enterFingerprintKeyPressed(KeyEvent evt) {
        checkFingerprints();
    }

    private void enterFingerprintKeyReleased(KeyEvent evt) {
        checkFingerprints();
    }

    private void enterFingerprintKeyTyped(KeyEvent evt) {
        checkFingerprints();
    }

    /**
     * Checks if the given fingerprint matches the certificate's fingerprint.
     */
    private void checkFingerprints() {
        // compare fingerprint with what we have
        String ignore = "[\\s:]";
        // Removes whitespace and colons and upper-cases the entry, so "ab:cd 12" becomes "ABCD12".
        String netto = enterFingerprint.getText().replaceAll(ignore, "").toUpperCase();
        boolean isEmpty = netto.isEmpty();
        // The expected fingerprint is stripped but not upper-cased, so a match relies on it
        // already being upper-case, as makeCertFingerprint produces. "AB:CD" matches an entry of
        // "ab cd".
        boolean match = fingerprint.getText().replaceAll(ignore, "").equals(netto);
        String message = " ";
        Color color = Color.BLACK;
        if (!isEmpty) {
            message = LocalizationUtils.getString(match ? "FINGERPRINT_MATCH"
                    : "FINGERPRINT_MISMATCH");
            // Only a non-empty mismatch turns the entered text red; a match keeps it black.
            color = match ? Color.BLACK : Color.RED;
        }
        
        // update UI
        labelInfoField.setText(message);
        enterFingerprint.setForeground(color);

        // Only the two accept options are looked up; any other button, such as cancel, keeps its
        // state.
        for (String option : new String[]{
            LocalizationUtils.getString("FINGERPRINT_ACCEPT")
            , LocalizationUtils.getString("FINGERPRINT_ACCEPT_PERM")}) {
            // Null while the panel is not yet inside a window, for example during construction, so
            // the button step is skipped.
            JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(this);
            if (dialog != null) {
                for (Component component : dialog.getComponents()) {
                    JButton button = searchButton(component, option);
                    if (button != null) {
                        // The buttons are enabled when the entry is empty or matches and disabled
                        // only on a mismatch, so the user can accept without typing anything.
                        button.setEnabled(match || isEmpty);
                    }
                }
            }
        }
    }
    /**
     * Depth-first search that returns the first JButton whose text equals buttonText exactly. It
     * only descends into JComponent containers and returns null when nothing matches.
     */
    private JButton searchButton(Component component, String buttonText) {
        if (component instanceof JButton) {
            JButton button = (JButton) component;
            if (button.getText().equals(buttonText)) {
                return button;
            }
        } else if (component instanceof JComponent) {
            JComponent jcomponent = (JComponent) component;
            for (Component c : jcomponent.getComponents()) {
                JButton ret = searchButton(c, buttonText);
                if (ret != null) {
                    return ret;
                }
            }
        }
        return null;
    }

    // Variables declaration - do not modify
    private JTextArea certificate;
    /**
     * The user's entry, compared against fingerprint after normalisation.
     */
    private JTextArea enterFingerprint;
    /**
     * Holds the expected fingerprint passed to the constructor; it is read-only.
     */
    private JTextArea fingerprint;
    private JLabel labelFingerprintExplanation;
    /**
     * Shows the match or mismatch message.
     */
    private JLabel labelInfoField;
    private JScrollPane spCertificate;
    private JScrollPane spEnterFingerprint;
    private JScrollPane spFingerprint;
    // End of variables declaration

}
