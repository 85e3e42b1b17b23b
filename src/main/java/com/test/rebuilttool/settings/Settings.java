/*
 * Shows a fixed-layout Swing window with two cleanup checkboxes and a work-directory chooser, and
 * stores the choices through SettingHelper. A click on either checkbox writes both flags together
 * as "1" or "0" under the keys clean_apks and clean_temps. Each call to show() reads them back so
 * the boxes match the saved values. Choosing a folder saves work_dir, asks DirManager to check the
 * work directory and resources again, and then refreshes the label. The class listens to its own
 * frame only to fill that label when the window first opens.
 */
package com.test.rebuilttool.settings;

import com.test.rebuilttool.manager.DirManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.filechooser.FileSystemView;

public class Settings implements WindowListener {
    private JCheckBox cleanBuildCb;
    private JCheckBox cleanTempCb;
    private JButton btnChooseDir;
    /**
     * The frame is built once with the object and reused by every show call; a JFrame's default
     * close operation only hides it.
     */
    private JFrame jFrame = new JFrame("高级设置");
    private JFileChooser jFileChooser;
    private JLabel labelDir;

    public void setParentFrame(Frame f) {

    }

    public Settings() {
        // With a null layout every component is placed by setBounds, so each widget's position
        // below is computed from the one above it.
        jFrame.setLayout(null);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int width = (int) screenSize.getWidth();
        jFrame.setSize(640, 640);
        // The horizontal position is a quarter of the screen width, e.g. 480 on a screen 1920
        // pixels wide; the top edge is at 0.
        jFrame.setLocation(width / 4, 0);
        jFrame.setMinimumSize(new Dimension(640, 640));
        jFrame.setBackground(new Color(255, 255, 255));
        cleanBuildCb = new JCheckBox("打开时自动删除24h前的build apk");
        cleanTempCb = new JCheckBox("打开时自动删除24h前的反编译临时文件(推荐)");

        cleanBuildCb.setBounds(30, 30, jFrame.getWidth(), 30);
        // Stacked under the first box: 30 + 30 + 10 gives y = 70.
        cleanTempCb.setBounds(30, cleanBuildCb.getHeight() + cleanBuildCb.getY() + 10, jFrame.getWidth(), 30);
        jFrame.add(cleanBuildCb);
        jFrame.add(cleanTempCb);
        // Both checkboxes share one handler, so any click saves the pair of current states, not
        // only the box that changed.
        cleanBuildCb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateCheckBoxStatus();
            }
        });
        cleanTempCb.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                updateCheckBoxStatus();
            }
        });

        //workdir setting
        btnChooseDir = new JButton("设置工作目录");
        // Placed 10 pixels under the second checkbox: 70 + 30 + 10 gives y = 110.
        btnChooseDir.setBounds(cleanTempCb.getX(), cleanTempCb.getY() + cleanTempCb.getHeight() + 10, 120, 30);
        jFrame.add(btnChooseDir);
        jFileChooser = new JFileChooser(FileSystemView.getFileSystemView().getHomeDirectory());
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // 只允许选择文件夹
        btnChooseDir.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (jFileChooser == null) {
                    return;
                }
                int state = jFileChooser.showOpenDialog(null); // 打开文件选择对话框
                // Only CANCEL_OPTION is tested here; other results that are not an approval fall
                // through to the null and directory checks below.
                if (state == JFileChooser.CANCEL_OPTION) {
                    System.out.println("choose workdir state 1 return");
                    return;
                }
                File file = jFileChooser.getSelectedFile(); // 获取选择的文件夹
                if (file == null || !file.isDirectory() || file.getAbsolutePath().equals("")) {
                    System.out.println("choose workdir file == null || !file.isDirectory() || file.getAbsolutePath().equals null return");
                    return;
                }

                // The value returned by initChoosedWorkDir, not the raw chosen path, is what gets
                // saved as work_dir.
                String choosedDir = DirManager.getInstance().initChoosedWorkDir(file.getAbsolutePath());
                Map<String, String> settings = new HashMap<>();
                settings.put("work_dir", choosedDir);
                SettingHelper.getInstance().writeSetting(settings);
                // The setting is written before the work directory and resources are checked. The
                // label is read from DirManager afterwards, so it shows the directory DirManager
                // holds after the check.
                DirManager.getInstance().checkWorkDir();
                //重新初始化res
                DirManager.getInstance().checkRes();
                // labelDir is assigned later in this constructor; the handler reads the field only
                // when clicked, by which point the field is set.
                labelDir.setText("当前:" + DirManager.getInstance().getWorkDir());
            }
        });
        labelDir = new JLabel();
        // Placed 5 pixels under the button: 110 + 30 + 5 gives y = 145.
        labelDir.setBounds(btnChooseDir.getX(), btnChooseDir.getY() + btnChooseDir.getHeight() + 5, jFrame.getWidth(), 30);
        jFrame.add(labelDir);
        // Registering this object lets windowOpened fill in the label the first time the window
        // appears.
        jFrame.addWindowListener(this);
    }

    private void updateCheckBoxStatus() {
        boolean cleanApkSStatus = cleanBuildCb.isSelected();
        boolean cleanTempStatus = cleanTempCb.isSelected();
        saveSettings(cleanApkSStatus, cleanTempStatus);

    }

    /**
     * The checkbox states are reloaded from settings every time the window is shown, so the boxes
     * match what is stored.
     */
    public void show() {
        if (jFrame == null) {
            return;
        }
        jFrame.setVisible(true);
        jFrame.pack();
        updateUI();
    }

    private void updateUI() {
        boolean v1 = readCleanApk();
        boolean v2 = readCleanTemps();
        cleanBuildCb.setSelected(v1);
        cleanTempCb.setSelected(v2);
    }

    /**
     * A stored value counts as enabled only when it is exactly "1"; any other string reads as
     * false.
     */
    public boolean readCleanApk() {
        String savedvalue = SettingHelper.getInstance().readSetting("clean_apks");
        return savedvalue.equals("1");
    }

    public boolean readCleanTemps() {
        String savedvalue = SettingHelper.getInstance().readSetting("clean_temps");
        return savedvalue.equals("1");
    }

    /**
     * Both keys go into one map, so a single writeSetting call stores the pair together.
     */
    private void saveSettings(boolean cleanApks, boolean cleanTemps) {
        Map<String, String> s = new HashMap<>();
        s.put("clean_apks", cleanApks ? "1" : "0");
        s.put("clean_temps", cleanTemps ? "1" : "0");
        SettingHelper.getInstance().writeSetting(s);
    }

    @Override
    public void windowOpened(WindowEvent windowEvent) {
        // This event fires the first time the frame becomes visible; after that, the label changes
        // only through the chooser handler.
        if (labelDir != null) {
            labelDir.setText("当前:" + DirManager.getInstance().getWorkDir());
        }

    }

    @Override
    public void windowClosing(WindowEvent windowEvent) {

    }

    @Override
    public void windowClosed(WindowEvent windowEvent) {

    }

    @Override
    public void windowIconified(WindowEvent windowEvent) {

    }

    @Override
    public void windowDeiconified(WindowEvent windowEvent) {

    }

    @Override
    public void windowActivated(WindowEvent windowEvent) {

    }

    @Override
    public void windowDeactivated(WindowEvent windowEvent) {

    }
}
