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

    private static final String X500_PRINCIPAL_EXPR = "\\w+=(\".*\")|([^,]+)";

    private JLabel infoLabel;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane3;
    private JScrollPane jScrollPane5;
    private JTable jTable2;
    private JTextArea jTextArea1;
    private JTree jTree1;

    /**
     * Creates new form CertificateDetailPanel
     */
    public CertificateDetailPanel() {
        initComponents();
        jTable2.setModel(new DefaultTableModel(
                new Object[][]{}, new String[]{
                    LocalizationUtils.getString("columnHeader.field"),
                    LocalizationUtils.getString("columnHeader.value")
                }) {

            @Override
            public boolean isCellEditable(int row, int col) {
                return false;
            }
        });
        jTable2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTable2.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        jTable2.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        jTree1 = new JTree();
        jScrollPane3 = new JScrollPane();
        jTextArea1 = new JTextArea();
        jScrollPane5 = new JScrollPane();
        jTable2 = new JTable();
        infoLabel = new JLabel();

        setPreferredSize(new Dimension(604, 328));
        setRequestFocusEnabled(false);

        jScrollPane1.setPreferredSize(new Dimension(74, 302));
        jScrollPane1.setViewportView(jTree1);

        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane3.setViewportView(jTextArea1);

        jTable2.setModel(new DefaultTableModel(
                new Object[][]{},
                new String[]{
                    "Feld", "Wert"
                }
        ));
        jScrollPane5.setViewportView(jTable2);

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 196, GroupLayout.PREFERRED_SIZE)
                                        .addGap(18, 18, 18)
                                        .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                .addComponent(jScrollPane3)
                                                .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 380, GroupLayout.PREFERRED_SIZE)))))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 288, GroupLayout.PREFERRED_SIZE)
                                .addGroup(layout.createSequentialGroup()
                                        .addComponent(jScrollPane5, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(ComponentPlacement.RELATED)
                                        .addComponent(jScrollPane3)))
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(infoLabel, GroupLayout.DEFAULT_SIZE, 7, Short.MAX_VALUE)
                        .addContainerGap())
        );
    }

    public void setRootTreeElement(String name) {
        DefaultTreeModel treeModel = (DefaultTreeModel) jTree1.getModel();
        treeModel.setRoot(new DefaultMutableTreeNode(name));
    }

    void addRow(String name, Object value) {
        DefaultTableModel tm = (DefaultTableModel) jTable2.getModel();
        tm.addRow(new Object[]{name, value});
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        DefaultListSelectionModel selectionModel = (DefaultListSelectionModel) e.getSource();
        if (e.getValueIsAdjusting()) {
            return;
        }
        String text = jTable2.getValueAt(selectionModel.getLeadSelectionIndex(), 1).toString();
        jTextArea1.setText(text);
        jTextArea1.setCaretPosition(0);
    }

    public void setCerts(Certificate[] certs, boolean serialNumberAsHex) throws Exception {
        if (certs == null) {
            setRootTreeElement(LocalizationUtils.getString("certificate.noCertificate"));
        } else {
            X509Certificate cert = ((X509Certificate) certs[0]);
            setRootTreeElement(getCN(cert.getSubjectDN().getName()) + " (" + getCN(cert.getIssuerDN().getName()) + ")");
            addRow(LocalizationUtils.getString("row.version"), "V" + cert.getVersion());

            addRow(LocalizationUtils.getString("row.serialnumber.hex"), Utils.toHexString(cert.getSerialNumber().toByteArray(), ":"));
            addRow(LocalizationUtils.getString("row.serialnumber.decimal"), "[" + cert.getSerialNumber() + "]");
            addRow(LocalizationUtils.getString("row.signatureAlgorithm"), "[" + cert.getSigAlgName() + "]");
            addRow(LocalizationUtils.getString("row.issuer"), formatX500Principal(cert.getIssuerX500Principal().getName("RFC1779")));
            addRow(LocalizationUtils.getString("row.validation"), "[From: " + cert.getNotBefore() + "\n, To:" + cert.getNotAfter() + "]");
            addRow(LocalizationUtils.getString("row.subject"), formatX500Principal(cert.getSubjectX500Principal().getName("RFC1779")));
            addRow(LocalizationUtils.getString("row.signature"), Utils.toFormattedByteArray(cert.getSignature()));
            addRow(LocalizationUtils.getString("row.md5_fingerprint"), Utils.getFingerprint("MD5", cert));
            addRow(LocalizationUtils.getString("row.sha1_fingerprint"), Utils.getFingerprint("SHA-1", cert));
            addRow(LocalizationUtils.getString("row.sha256_fingerprint"), Utils.getFingerprint("SHA-256", cert));
        }

    }

    private static String getCN(String s) throws InvalidNameException {
        LdapName ldapName = new LdapName(s);
        for (Rdn rdn : ldapName.getRdns()) {
            if (rdn.getType().equals("CN")) {
                return rdn.getValue().toString();
            }
        }
        return "";
    }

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
