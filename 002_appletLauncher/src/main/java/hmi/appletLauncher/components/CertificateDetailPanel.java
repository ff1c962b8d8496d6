/*
 * Shows an X.509 certificate's details in a Swing panel. A tree root names the subject and issuer
 * by common name, a read-only two-column table lists the fields and values, and a text area shows
 * the full value of the selected row. setCerts fills the tree and table from the first certificate
 * of a chain. The panel listens on the table's selection model and copies the selected value into
 * the text area.
 */
package hmi.appletLauncher.components;

import hmi.appletLauncher.utils.Utils;
import hmi.browserLauncher.utils.LocalizationUtils;

import java.awt.Dimension;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.swing.DefaultListSelectionModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A Pane for viewing the certificate details.
 *
 */
public class CertificateDetailPanel extends JPanel implements ListSelectionListener {

    /**
     * Matches either a key with a quoted value or a run of characters without a comma; the second
     * branch splits unquoted names at each comma.
     */
    private static final String X500_PRINCIPAL_EXPR = "\\w+=(\".*\")|([^,]+)";

    private JLabel infoLabel;
    private JScrollPane treeScrollPane;
    private JScrollPane valueScrollPane;
    private JScrollPane tableScrollPane;
    private JTable fieldTable;
    private JTextArea valueTextArea;
    private JTree certificateTree;

    /**
     * Creates new form CertificateDetailPanel
     */
    public CertificateDetailPanel() {
        initComponents();
        // Replaces the model built in initComponents with localized headers and cells that cannot
        // be edited.
        fieldTable.setModel(new DefaultTableModel(
                new Object[][]{}, new String[]{
                    LocalizationUtils.getString("columnHeader.field"),
                    LocalizationUtils.getString("columnHeader.value")
                }) {

            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        });
        // Single selection keeps exactly one lead index for valueChanged to read.
        fieldTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        fieldTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        fieldTable.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        treeScrollPane = new JScrollPane();
        certificateTree = new JTree();
        valueScrollPane = new JScrollPane();
        valueTextArea = new JTextArea();
        tableScrollPane = new JScrollPane();
        fieldTable = new JTable();
        infoLabel = new JLabel();

        // Fixed preferred sizes used by the GroupLayout below.
        setPreferredSize(new Dimension(604, 328));
        setRequestFocusEnabled(false);

        treeScrollPane.setPreferredSize(new Dimension(74, 302));
        treeScrollPane.setViewportView(certificateTree);

        valueTextArea.setColumns(20);
        valueTextArea.setRows(5);
        valueScrollPane.setViewportView(valueTextArea);

        // Placeholder model; the constructor replaces it right after initComponents returns.
        fieldTable.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "Feld", "Wert"
                }
        ));
        tableScrollPane.setViewportView(fieldTable);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // Horizontally, the tree sits on the left at 196 wide, then an 18 gap, then the table
        // (380) and value area stacked on the right; the info label spans the full width.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(treeScrollPane, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(valueScrollPane)
                                                .addComponent(tableScrollPane, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE)))))
        );
        // Vertically, the tree (288) is beside the table (186) above the value area, with the info
        // label under both.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(treeScrollPane, GroupLayout.PREFERRED_SIZE, 288, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(tableScrollPane, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(valueScrollPane)))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 7, Short.MAX_VALUE)
                        .addContainerGap())
        );
    }

    /**
     * Replaces the whole tree with a single root node, so any earlier tree content is dropped.
     */
    public void setRootTreeElement(String name) {
        DefaultTreeModel treeModel = (DefaultTreeModel) certificateTree.getModel();
        treeModel.setRoot(new DefaultMutableTreeNode(name));
    }

    /**
     * Rows are appended in call order; nothing here clears earlier rows, so they accumulate across
     * calls.
     */
    void addRow(String name, Object value) {
        DefaultTableModel tm = (DefaultTableModel) fieldTable.getModel();
        tm.addRow(new Object[]{name, value});
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        DefaultListSelectionModel selectionModel = (DefaultListSelectionModel) e.getSource();
        // Skips the intermediate events fired while a selection is still changing and reacts only
        // to the final one.
        if (e.getValueIsAdjusting()) {
            return;
        }
        // Column 1 holds the value; the lead index is the row just selected.
        String text = fieldTable.getValueAt(selectionModel.getLeadSelectionIndex(), 1).toString();
        valueTextArea.setText(text);
        // Moves the caret to the start so the text area scrolls to the beginning of a long value.
        valueTextArea.setCaretPosition(0);
    }

    /**
     * A null array shows a localized placeholder root and adds no rows. Otherwise only certs[0] is
     * shown, and an exception from fingerprinting or name parsing propagates to the caller.
     */
    public void setCerts(Certificate[] certs, boolean serialNumberAsHex) throws Exception {
        if (certs == null) {
            setRootTreeElement(LocalizationUtils.getString("certificate.noCertificate"));
        } else {
            X509Certificate cert = ((X509Certificate) certs[0]);
            setRootTreeElement(getCN(cert.getSubjectDN().getName()) + " (" + getCN(cert.getIssuerDN().getName()) + ")");
            addRow(LocalizationUtils.getString("row.version"), "V" + cert.getVersion());

            // Uses the BigInteger's two's-complement bytes, which can include a leading zero byte;
            // for example, serial 255 gives the two bytes 0x00 and 0xFF.
            addRow(LocalizationUtils.getString("row.serialnumber.hex"), Utils.toHexString(cert.getSerialNumber().toByteArray(), ":"));
            addRow(LocalizationUtils.getString("row.serialnumber.decimal"), "[" + cert.getSerialNumber() + "]");
            addRow(LocalizationUtils.getString("row.signatureAlgorithm"), "[" + cert.getSigAlgName() + "]");
            // RFC1779 names are comma-separated and are then split one component per line.
            addRow(LocalizationUtils.getString("row.issuer"), formatX500Principal(cert.getIssuerX500Principal().getName("RFC1779")));
            addRow(LocalizationUtils.getString("row.validation"), "[From: " + cert.getNotBefore() + "\n, To:" + cert.getNotAfter() + "]");
            addRow(LocalizationUtils.getString("row.subject"), formatX500Principal(cert.getSubjectX500Principal().getName("RFC1779")));
            addRow(LocalizationUtils.getString("row.signature"), Utils.toFormattedByteArray(cert.getSignature()));
            addRow(LocalizationUtils.getString("row.md5_fingerprint"), Utils.getFingerprint("MD5", cert));
            addRow(LocalizationUtils.getString("row.sha1_fingerprint"), Utils.getFingerprint("SHA-1", cert));
            addRow(LocalizationUtils.getString("row.sha256_fingerprint"), Utils.getFingerprint("SHA-256", cert));
        }

    }

    /**
     * Returns the value of the first CN in LdapName's RDN order, which starts from the rightmost
     * component of the string, or "" when there is none. A string that does not parse throws
     * InvalidNameException.
     */
    private static String getCN(String s) throws InvalidNameException {
        LdapName ldapName = new LdapName(s);
        for (Rdn rdn : ldapName.getRdns()) {
            if (rdn.getType().equals("CN")) {
                return rdn.getValue().toString();
            }
        }
        return "";
    }

    /**
     * For example, "CN=A, O=B" becomes "CN=A," then a line break, then " O=B", keeping the leading
     * space, because the comma is not part of either match.
     */
    private static String formatX500Principal(String name) {
        // one name component per line
        Matcher m = Pattern.compile(X500_PRINCIPAL_EXPR).matcher(name);
        StringBuilder sb = new StringBuilder();
        for (; m.find();) {
            if (sb.length() > 0) {
                sb.append(",\n");
            }
            sb.append(m.group(0));
        }
        return sb.toString();
    }
}
