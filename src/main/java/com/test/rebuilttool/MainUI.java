/*
 * Builds the tool's main Swing window and runs its jobs. The constructor prepares DirManager's
 * work and resource dirs, deletes build and temp entries older than a day when the matching
 * settings are on, and registers the frame as log listener of ReBuildHelper and LoggerHelper, so
 * their messages land in the log area. Each job button is made by addJob, which runs a Callable on
 * a new thread that reads the path and signing fields. Non-null results and exception text go
 * through updateLog, which appends on the event dispatch thread, and checkUpdate compares online
 * and local versions and asks UpdateHelper to replace outdated files.
 */
package com.test.rebuilttool;

import com.test.rebuilttool.androidRebuild.ReBuildHelper;
import com.test.rebuilttool.listener.MainLoggerListener;
import com.test.rebuilttool.logger.LoggerHelper;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.res.ResManager;
import com.test.rebuilttool.settings.Settings;
import com.test.rebuilttool.utils.AdbUtils;
import com.test.rebuilttool.utils.MTUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import ralsaRo.AscStrings;
import ralsaRo.beans.IpaVersionBean;
import update.UpdateHelper;

/**
 * 主界面：每个按钮的任务在后台线程执行，结果和异常写到日志区
 */
public class MainUI extends JFrame implements MainLoggerListener {
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, used as the maximum age of build and
     * temp entries kept on open.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Settings settings = new Settings();
    /**
     * Path of the APK most jobs act on, read through getPath each time a job runs; the export job
     * writes a new path into it.
     */
    private final JTextField pathField = new JTextField(45);
    /**
     * Keystore path, alias and password are read only by the sign job; the password's chars become
     * a String just for the apkSign call.
     */
    private final JTextField keystoreField = new JTextField(25);
    private final JTextField aliasField = new JTextField(10);
    private final JPasswordField passwordField = new JPasswordField(10);
    /**
     * Read-only log view; text reaches it only through updateLog.
     */
    private final JTextArea logArea = new JTextArea();

    public MainUI() {
        super("RebuiltTool " + UpdateHelper.getMainJarVersion());
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        DirManager.getInstance().checkWorkDir();
        DirManager.getInstance().checkRes();
        // With the clean-APK setting on, build-dir entries last modified over a day ago are
        // removed; MainUITest shows a two-day-old APK deleted and a fresh one kept.
        if (settings.readCleanApk()) {
            MTUtils.deleteOlderThan(DirManager.getInstance().getBuildDir(), DAY);
        }
        if (settings.readCleanTemps()) {
            MTUtils.deleteOlderThan(DirManager.getInstance().getTempDir(), DAY);
        }
        // Routing both helpers' messages to updateLog lets rebuild progress and logger output
        // appear in the log area.
        ReBuildHelper.getInstance().setMainLoggerListener(this);
        LoggerHelper.getInstance().setMainLoggerListener(this);

        JPanel pathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        pathPanel.add(new JLabel("APK路径:"));
        pathPanel.add(pathField);
        JButton chooseBtn = new JButton("选择");
        chooseBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The chooser starts at the current path text; when that names a file,
                // JFileChooser opens its parent directory instead.
                JFileChooser chooser = new JFileChooser(pathField.getText());
                if (chooser.showOpenDialog(MainUI.this) == JFileChooser.APPROVE_OPTION) {
                    pathField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        pathPanel.add(chooseBtn);

        JPanel signPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        signPanel.add(new JLabel("keystore:"));
        signPanel.add(keystoreField);
        signPanel.add(new JLabel("alias:"));
        signPanel.add(aliasField);
        signPanel.add(new JLabel("密码:"));
        signPanel.add(passwordField);

        // Zero rows lets GridLayout add rows as needed with six columns; the eleven job buttons
        // plus the settings button fill two rows.
        JPanel jobs = new JPanel(new GridLayout(0, 6, 5, 5));
        addJob(jobs, "生成调试包", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The output path rebuildDebugApk returns is dropped, yet it still reaches the
                // log, because ReBuildHelper reports a 'debug apk path :' line through the
                // listener set above.
                ReBuildHelper.getInstance().rebuildDebugApk(new File(getPath()));
                return null;
            }
        });
        addJob(jobs, "安装", new Callable<Object>() {
            @Override
            public Object call() {
                // Without a connected device the job returns a message instead of calling the
                // install command.
                if (!AdbUtils.isAdbDeviceConneced()) {
                    return "没有连接设备";
                }
                return AdbUtils.installRe(getPath());
            }
        });
        addJob(jobs, "卸载", new Callable<Object>() {
            @Override
            public Object call() {
                // The package name comes from the selected APK itself, so uninstall removes
                // whatever package that file declares.
                return AdbUtils.uninstall(AdbUtils.getPkgFromApk(getPath()));
            }
        });
        addJob(jobs, "清除数据", new Callable<Object>() {
            @Override
            public Object call() {
                String pkg = AdbUtils.getPkgFromApk(getPath());
                // Clearing data is skipped with a message when the APK's package is not installed.
                if (!AdbUtils.isPkgInstalled(pkg)) {
                    return pkg + " 没有安装";
                }
                return AdbUtils.clearCache(pkg);
            }
        });
        addJob(jobs, "导出当前应用", new Callable<Object>() {
            @Override
            public Object call() {
                String path = AdbUtils.getRunningApkPath();
                // The returned path goes into the path field so later jobs act on the exported
                // APK.
                pathField.setText(path);
                return "导出:" + path;
            }
        });
        addJob(jobs, "签名", new Callable<Object>() {
            @Override
            public Object call() {
                // The output name replaces '.apk' in the path, e.g. /work/app.apk becomes
                // /work/app_signed.apk.
                String out = getPath().replace(".apk", "_signed.apk");
                // Verification runs only when apkSign returns true; with a wrong password it
                // returns false and, per SigningTest, no signed file is left.
                if (AdbUtils.apkSign(keystoreField.getText().trim(), getPath(), out, aliasField.getText().trim(), new String(passwordField.getPassword()))) {
                    AdbUtils.verifyV2Sign(out);
                }
                return null;
            }
        });
        addJob(jobs, "校验签名", new Callable<Object>() {
            @Override
            public Object call() {
                AdbUtils.verifyV2Sign(getPath());
                return null;
            }
        });
        addJob(jobs, "查看签名", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try (ZipFile zip = new ZipFile(getPath())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // Only certificate blocks directly under META-INF match, e.g.
                        // META-INF/CERT.RSA but not META-INF/sub/CERT.RSA; the first match ends
                        // the job.
                        if (entry.getName().matches("META-INF/[^/]+\\.(RSA|DSA|EC)")) {
                            // substring(9) drops the nine characters of 'META-INF/', so
                            // META-INF/CERT.RSA is written to the temp dir as CERT.RSA.
                            File file = new File(DirManager.getInstance().getTempDir(), entry.getName().substring(9));
                            FileUtils.copyInputStreamToFile(zip.getInputStream(entry), file);
                            String result = AdbUtils.checkSign(file);
                            return result + "是否Avidly签名:" + AdbUtils.isAvidlySigned(result);
                        }
                    }
                }
                return "META-INF 中没有签名文件";
            }
        });
        addJob(jobs, "Avidly签名", new Callable<Object>() {
            @Override
            public Object call() {
                ResManager resManager = new ResManager();
                // Short-circuiting means the keystore is restored only after checkKeystoreFile
                // succeeds; either failure returns a message without signing.
                if (!resManager.checkKeystoreFile(true) || !resManager.restoreAvidlyKeystore()) {
                    return "获取 Avidly keystore 失败";
                }
                String result = AdbUtils.signWithAvidlyKeyStore(new File(getPath()), DirManager.getInstance().getAvidllyKeystorePath());
                // The restored keystore is deleted right after signing returns; SigningTest checks
                // that the file is gone.
                resManager.deleteAvidlyKeystore();
                return result;
            }
        });
        addJob(jobs, "提取字符串", new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                AscStrings ascStrings = new AscStrings();
                ascStrings.open(getPath());
                // The result starts with what stringsToDir returns and then gets one line per
                // version bean; addJob logs it through toString.
                StringBuilder result = new StringBuilder(ascStrings.stringsToDir(DirManager.getInstance().getTempDir()));
                for (IpaVersionBean bean : ascStrings.getVerionsList()) {
                    result.append('\n').append(bean.getLine());
                }
                return result;
            }
        });
        addJob(jobs, "检查更新", new Callable<Object>() {
            @Override
            public Object call() {
                // Set around checkUpdate alone; the finally resets it even when the check throws,
                // so later jobs see it off.
                LoggerHelper.getInstance().outLogInUI = true;
                try {
                    return checkUpdate();
                } finally {
                    LoggerHelper.getInstance().outLogInUI = false;
                }
            }
        });
        JButton settingsBtn = new JButton("高级设置");
        settingsBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                settings.setParentFrame(MainUI.this);
                settings.show();
            }
        });
        jobs.add(settingsBtn);

        JPanel top = new JPanel(new BorderLayout());
        top.add(pathPanel, BorderLayout.NORTH);
        top.add(signPanel, BorderLayout.CENTER);
        top.add(jobs, BorderLayout.SOUTH);
        add(top, BorderLayout.NORTH);
        logArea.setEditable(false);
        add(new JScrollPane(logArea), BorderLayout.CENTER);
        setSize(900, 600);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Read and trimmed at call time on the worker thread, so a job uses whatever the field holds
     * when it starts.
     */
    private String getPath() {
        return pathField.getText().trim();
    }

    /**
     * Adds a button for one job; each click logs a header and starts a new thread, so clicks are
     * not queued and the same job can run twice at once.
     */
    private void addJob(JPanel panel, final String name, final Callable<Object> job) {
        JButton button = new JButton(name);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The header is queued on the event dispatch thread before the worker starts, so
                // it shows above that job's output.
                updateLog("---- " + name + " ----");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Object result = job.call();
                            // Null results log nothing; any other object is logged by toString,
                            // which is why the strings job can return a StringBuilder.
                            if (result != null) {
                                updateLog(result.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            updateLog(name + " 失败: " + e);
                        }
                    }
                }).start();
            }
        });
        panel.add(button);
    }

    /**
     * 在线版本比本地新时更新 Android 关键字(1)、iOS 关键字(2)、plist(4)；主 jar 版本不同时更新(3)
     */
    String checkUpdate() {
        // The online content is fetched once and parsed for every version below; an empty answer,
        // as when the server is down, ends with '获取在线版本失败'.
        String content = UpdateHelper.getOnlineConfigVerContent();
        if (MTUtils.isEmpty(content)) {
            return "获取在线版本失败";
        }
        String bin = DirManager.getInstance().getCurrBinDir();
        // Index i links types[i] with online[i] and local[i]; local versions come from the copies
        // in the current bin dir.
        int[] types = {1, 2, 4};
        int[] online = {UpdateHelper.getAndroidKeywordVersion(content), UpdateHelper.getiOSKeywordVersion(content), UpdateHelper.getPlistVersion(content)};
        int[] local = {UpdateHelper.getAndroidKeywordVersion(new File(bin + "default_android_keyword.json")),
                UpdateHelper.getiOSVersion(new File(bin + "default_ios_keywords")),
                UpdateHelper.readPlistVer(new File(bin + "Info.plist"))};
        for (int i = 0; i < types.length; i++) {
            String msg = "type " + types[i] + " 在线版本:" + online[i] + " 本地版本:" + local[i];
            // Only a strictly newer online version updates, e.g. online 3 and local 1 update type
            // 1, while 3 and 3 log '已是最新' and leave the file untouched.
            if (online[i] > local[i]) {
                updateLog(msg + " 更新" + (UpdateHelper.updateOnlineConfig(types[i]) ? "成功" : "失败"));
            } else {
                updateLog(msg + " 已是最新");
            }
        }
        String jarVersion = UpdateHelper.getMainJarVersion(content);
        String msg = "type 3 在线版本:" + jarVersion + " 本地版本:" + UpdateHelper.getMainJarVersion();
        // The jar is compared as a string, so any non-empty online version that differs, older or
        // newer, triggers update type 3; '2.4.0' against '2.4.0' returns '不更新'.
        if (!MTUtils.isEmpty(jarVersion) && !jarVersion.equals(UpdateHelper.getMainJarVersion())) {
            return msg + " 更新" + (UpdateHelper.updateOnlineConfig(3) ? "成功" : "失败");
        }
        return msg + " 不更新";
    }

    @Override
    public void updateLog(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A newline is added only when missing, so messages ending in one are not
                // double-spaced; moving the caret to the end keeps the latest line in view.
                logArea.append(msg.endsWith("\n") ? msg : msg + "\n");
                logArea.setCaretPosition(logArea.getDocument().getLength());
            }
        });
    }
}
