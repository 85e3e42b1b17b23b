/*
 * Downloads online resources into the bin directory given by DirManager and reads version numbers
 * from version JSON and keyword files. updateOnlineConfig first downloads to "<name>_new" and, for
 * keyword files, checks that the new file parses to a positive config version. It then deletes the
 * old file, copies the new one into its place and removes the temporary copy. The string-based
 * getters parse the version JSON from getOnlineConfigVerContent into VersionBean with Gson.
 * Failures are reported with printed messages and sentinel returns (false, "", 0 or negative
 * numbers), not exceptions.
 */
package update;

import com.google.gson.Gson;
import com.test.rebuilttool.beans.AndroidScanKewordList;
import com.test.rebuilttool.manager.DirManager;
import com.test.rebuilttool.utils.MTNetWorkHelper;
import com.test.rebuilttool.utils.MTUtils;
import com.test.rebuilttool.utils.PList;

import ralsaRo.beans.RalsaRoBean;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import update.beans.VersionBean;

public class UpdateHelper {
	/**
	 * Sources for updateOnlineConfig types 1 to 4 in order; the last constant is used only by
	 * loadSwingJar.
	 */
	private static final String androidKeywordUrl = "https://files.example/keywords/master/default_android_keyword.json";
	private static final String iOSKeywordUrl = "https://files.example/keywords/master/default_ios_keywords";
	private static final String mainJardUrl = "https://files.example/keywords/master/RebuiltTool.jar";
	private static final String plistUrl = "https://files.example/keywords/master/Info.plist";
	private static final String beautyeyeJarUrl = "https://files.example/keywords/blob/master/beautyeye_lnf.jar";
	
	public static boolean loadSwingJar() {
		String fileName = DirManager.getInstance().getCurrBinDir() + "beautyeye_lnf.jar";
		File file = new File(fileName);
		// Any existing copy is removed before downloading, so the later existence check only
		// passes for a freshly written file.
		if(file.exists()){
			boolean result = MTUtils.deleteDir(file);
			if(!result){
				System.out.println("delete file failed!");
				System.out.println("file path:"+file.getAbsolutePath());
				return false;
			}
		}
		
		boolean downloadResult = MTNetWorkHelper.httpDownload(beautyeyeJarUrl, fileName);
		if(!downloadResult){
			System.out.println("download file failed!");
			return false;
		}
		// Catches a download reported as successful that left no file behind.
		if(!file.exists()){
			System.out.println("download file not exist!");
			return false;
		}
		
		return true;
	}
	
	/**
	 * 更新在线配置文件
	 * @param type
	 *            1:update default_android_keyword 
	 *            2:default_ios_keywords
	 *            3:main jar
	 *            4:plist
	 * @return
	 */
	public static boolean updateOnlineConfig(int type) {
		String typeStr = "";
		String url = "";
		// A type outside 1 to 4 leaves url and typeStr empty and carries on with those empty
		// values.
		switch (type) {
		case 1:
			url = androidKeywordUrl;
			typeStr = "default_android_keyword.json";
			break;
		case 2:
			url = iOSKeywordUrl;
			typeStr = "default_ios_keywords";
			break;
		case 3:
			url = mainJardUrl;
			typeStr = "RebuiltTool.jar";
			break;
		case 4:
			url = plistUrl;
			typeStr = "Info.plist";
			break;
		default:
			break;
		}
		
		//下载文件：增加一个 _new， 检测新文件是否可用，可用则替换旧文件，否则放弃
		String fileName = DirManager.getInstance().getCurrBinDir() + typeStr+"_new";
		File file = new File(fileName);
		if(file.exists()){
			boolean result = MTUtils.deleteDir(file);
			if(!result){
				System.out.println("delete file failed!");
				System.out.println("file path:"+file.getAbsolutePath());
				return false;
			}
		}
		
		boolean downloadResult = MTNetWorkHelper.httpDownload(url, fileName);
		if(!downloadResult){
			System.out.println("download file failed!");
			return false;
		}
		if(!file.exists()){
			System.out.println("download file not exist!");
			return false;
		}
		
		// Only keyword files (types 1 and 2) are checked. A result of 0 or less covers a missing
		// file (-1), a null parse (-2) and an absent config version (0). Types 3 and 4 are
		// installed without any content check.
		if (type == 1 || type == 2) {
            int ver = (type==1)?getAndroidKeywordVersion(file):getiOSVersion(file);
            if(ver<=0){
                System.out.println("parse new keyword file failed!");
                return false;
            }
		}
		
		String oldfileName = DirManager.getInstance().getCurrBinDir() + typeStr;
		File oldfile = new File(oldfileName);
		String backupName = DirManager.getInstance().getCurrBinDir() + typeStr+System.currentTimeMillis();
		// The old file is deleted before the copy. A failed delete is only printed, and the copy
		// still goes ahead.
		if(oldfile.exists()){
			boolean re=MTUtils.deleteDir(oldfile);
			System.out.println("delete old file "+(re?"success":"failed"));
		}

		try {
			FileUtils.copyFile(file, new File(oldfileName));
		} catch (IOException e) {
            System.out.println("copy keyword file failed!");
            try {
                System.out.println("restoring old keyword file");
                FileUtils.copyFile(new File(backupName), new File(oldfileName));
            } catch (IOException e1) {
                System.out.println("restoring old keyword file failed");
                e1.printStackTrace();
                return false;
            }
			e.printStackTrace();
            return false;
		}
		// The temporary "_new" file is removed once the copy succeeds. A failed delete is only
		// printed, and the method still returns true.
		boolean re=MTUtils.deleteDir(file);
		System.out.println("delete file :"+  (re?"succeed":"failed"));
		System.out.println("file path :"+ file.getAbsolutePath());
		return true;
	}
	
	/**
	 * Opens the link in the default browser when the desktop supports browsing; otherwise it
	 * returns without doing anything.
	 */
	public static void openUrlLink(String url) {
		try {
			URI uri = URI.create(url);
			// 获取当前系统桌面扩展
			Desktop dp = Desktop.getDesktop();
			// 判断系统桌面是否支持要执行的功能
			if (dp.isSupported(Desktop.Action.BROWSE)) {
				dp.browse(uri);// 获取系统默认浏览器打开链接
			}
		} catch (NullPointerException e) {
			// 此为uri为空时抛出异常
			e.printStackTrace();
		} catch (IOException e) {
			// 此为无法获取系统默认浏览器
			e.printStackTrace();
		}
	}

	/**
	 * Downloads version-new2.json fresh on every call and returns its text, or "" on any failure.
	 * The string parsers below turn "" into 0 or "".
	 */
	public static String getOnlineConfigVerContent() {
		String fileName = DirManager.getInstance().getCurrBinDir() + "version-new2.json";
		File file = new File(fileName);
		if (file.exists()) {
			boolean result = MTUtils.deleteDir(file);
			if (!result) {
				System.out.println("delete file failed!");
				System.out.println("file pat:" + file.getAbsolutePath());
				return "";
			}
		}
		String url = "https://files.example/keywords/master/version-new2.json";
		boolean downloadResult = MTNetWorkHelper.httpDownload(url, fileName);
		if (!downloadResult) {
			System.out.println("download file failed!");
			return "";
		}
		if (!file.exists()) {
			System.out.println("download file not exist!");
			return "";
		}

		return MTUtils.readStrFromFile(file);
	}


	/**
	 * 读取配置里面的version版本号
	 * @param string
	 * @return
	 */
	public static int getAndroidKeywordVersion(String string) {
		// Returns 0 for null or empty input and -1 when Gson yields null; otherwise it returns the
		// Android version field.
		if (string == null || "".equals(string)) {
			return 0;
		}
		Gson gson = new Gson();
		VersionBean versionBean = gson.fromJson(string, VersionBean.class);
		if (versionBean == null) {
			return -1;
		}
		return versionBean.getAndroidVesion();
	}

	/**
	 * 读取配置里面plist的版本号
	 * @param string
	 * @return
	 */
	public static int getPlistVersion(String string) {
		// Unlike the Android variant, this returns 0 both for empty input and for a null parse.
		if (string == null || "".equals(string)) {
			return 0;
		}
		Gson gson = new Gson();
		VersionBean versionBean = gson.fromJson(string, VersionBean.class);
		if (versionBean == null) {
			return 0;
		}
		return versionBean.getSkAdVersion();

	}

	/**
	 * 读取配置里面main jar的版本号
	 * @param string
	 * @return
	 */
	public static String getMainJarVersion(String string) {
		if (string == null || "".equals(string)) {
			return "";
		}
		Gson gson = new Gson();
		VersionBean versionBean = gson.fromJson(string, VersionBean.class);
		if (versionBean == null) {
			return "";
		}
		return versionBean.getMainJarVersion();
	}

	/**
	 * Reads the config version from a downloaded Android keyword file. It returns -1 if the file
	 * is missing and -2 if Gson yields null; updateOnlineConfig treats both as a rejection.
	 */
	public static int getAndroidKeywordVersion(File keywordFile) {
		if(!keywordFile.exists()){
			return -1;
		}
		String string = MTUtils.readStrFromFile(keywordFile);
		Gson gson = new Gson();
		AndroidScanKewordList androidScanKewordList = gson.fromJson(string, AndroidScanKewordList.class);

		if (androidScanKewordList == null) {
			return -2;
		}

		return androidScanKewordList.getConfigVer();
	}
	/**
	 * Returns the int stored under SKADNETWORKIDKEY in the plist's top-level map. It returns -1
	 * when the file is missing, the plist opens to null, or the key is absent.
	 */
	public static int readPlistVer(File plistFile)
	{
		if (!plistFile.exists()) {
			return -1;
		}
		int ver=-1;
		PList pList=new PList();
		Map<String,Object> o= (Map<String, Object>) pList.openPListFile(plistFile);
		if (o==null)
		{
			System.out.println("open plist result = null");
			return  -1;
		}
		if (o.containsKey(SKADNETWORKIDKEY)){
			// Casting an Object to int unboxes it as an Integer, so any other stored type throws a
			// ClassCastException.
			ver=(int)o.get(SKADNETWORKIDKEY);
		}

		return ver;
	}
	private static final String SKADNETWORKIDKEY = "SKADNETWORKIDKEY";
	/**
	 * Returns 0 for null or empty input or a null parse; otherwise it returns the iOS version
	 * field of the version JSON.
	 */
	public static int getiOSKeywordVersion(String string) {
		if (string == null || "".equals(string)) {
			return 0;
		}
		Gson gson = new Gson();
		VersionBean versionBean = gson.fromJson(string, VersionBean.class);
		if (versionBean == null) {
			return 0;
		}
		return versionBean.getiOSVersion();
	}
	
	/**
	 * Same contract as getAndroidKeywordVersion(File), but parses the file as RalsaRoBean.
	 */
	public static int getiOSVersion(File keywordFile) {
		if(!keywordFile.exists()){
			System.out.println("getiOSVersion file not exist");
			return -1;
		}
		String string = MTUtils.readStrFromFile(keywordFile);
		Gson gson = new Gson();
		RalsaRoBean ralsaRoBean = gson.fromJson(string, RalsaRoBean.class);
		if (ralsaRoBean == null) {
			System.out.println("getiOSVersion ralsaRoBean  == null  ");
			return -2;
		}
		return ralsaRoBean.getConfigVer();
	}

	/**
	 * 获取当前jar版本
	 * 
	 * @return
	 */
	public static String getMainJarVersion() {
		// Fixed version string of the running jar, the local counterpart of the value returned by
		// getMainJarVersion(String).
		return "2.4.0";
	}
}
