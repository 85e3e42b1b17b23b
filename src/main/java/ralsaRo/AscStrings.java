/*
 * Extracts every run of at least three printable ASCII bytes from a source file, much like the
 * Unix strings tool, and writes the runs one per line to a UTF-8 text file. While doing so, it
 * groups lines that look like version strings into IpaVersionBean records. A source must be set
 * with open(String) or open(File) before any stringsTo... call. Each of those calls builds a
 * target path and runs stringsToFile, which opens its own input stream, resets the result lists
 * and closes every stream at the end. appendVersionList sees each emitted line in order and keeps
 * its block state in versionStartLine and currVersionBean between calls.
 */
package ralsaRo;

import ralsaRo.beans.IpaVersionBean;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class AscStrings {

	/**
	 * Source file set by open(...); stays null until then, and every stringsTo... call
	 * dereferences it.
	 */
	File srcFile;
	/**
	 * Input stream opened by the private open() at the start of each run, then closed and set to
	 * null at its end.
	 */
	FileInputStream is;

	/**
	 * -1 means no version block is open; 0 to 5 counts the non-version lines seen since the last
	 * version line of the open block.
	 */
	long versionStartLine = -1;

	public AscStrings() {
	}

	public void open(String path) {
		this.srcFile = new File(path);
	}

	public void open(File file) {
		this.srcFile = file;
	}

	private void open() throws FileNotFoundException {
		this.is = new FileInputStream(srcFile);
	}

	/**
	 * 
	 * @param name
	 *            新生成的文件名，仅用于命名，不会带路径
	 * @throws IOException
	 */
	public String stringsToNewName(String name)
			throws IOException {
		// The new file goes in the same directory as the source file.
		return stringsToFile(new File(this.srcFile.getParentFile(), name));
	}

	public String stringsToDir(String dir, String n)
			throws IOException {
		return stringsToFile(new File(dir, n));
	}

	public String stringsToDir(String dir)
			throws IOException {
		String n = this.srcFile.getName();
		// Example: "app.ipa" becomes "app_<nanoTime>.txt". Because pos must be above 0, ".hidden"
		// keeps its whole name and gives ".hidden_<nanoTime>.txt".
		int pos = n.lastIndexOf(".");
		if (pos > 0) {
			n = n.substring(0, pos);
		}
		n += "_" + System.nanoTime() + ".txt";
		return stringsToFile(new File(dir, n));
	}

	/**
	 * Read buffer reused by every run on this instance.
	 */
	byte[] buffer = new byte[4096];

	private String stringsToFile(File file)
			throws IOException {
		// Rejects a target whose parent directory has the same absolute path as the source file
		// itself.
		if (file.getParentFile().getAbsolutePath()
				.equals(this.srcFile.getAbsolutePath())) {
			throw new IllegalArgumentException("请指定一个不同于源文件的路径，用于保存临时文件");
		}
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		}
		open();
		FileOutputStream os = new FileOutputStream(file);
		OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
		BufferedWriter bw = new BufferedWriter(osw);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte b = 0;
		int size = 0;
		int i = 0;
		// Reset on every run, so the getters only reflect the latest run.
		verionsList = new ArrayList<IpaVersionBean>();
		selfSDKVersion=new ArrayList<String>();
		linenumber = 0;
		while ((size = is.read(buffer)) > 0) {
			// 每次读取的缓冲区单独切分可打印字符串
			int pos = -1;
			for (i = 0; i < size; i++) {
				b = buffer[i];
				// A run ends at CR, LF or DEL here, and at any byte below 32 in the next branch.
				// Java bytes are signed, so bytes 0x80 to 0xFF are negative and also end a run.
				// Only bytes 32 to 126 are kept.
				if (b == 0x0d || b == 0x0a || b == 127) {
					if (pos >= 0) {
						// Only runs of three or more bytes are written. For example, "ab\n" gives
						// i - pos = 2 and is dropped, while "abc\n" gives 3 and is kept.
						if (i - pos > 2) {
							bos.write(buffer, pos, i - pos);
							String line = bos.toString();
							bw.write(line + "\n");
							appendVersionList(line);
						}
						bos.reset();
						pos = -1;
					}
				} else if (b < 32) {
					if (pos >= 0) {
						if (i - pos > 2) {
							bos.write(buffer, pos, i - pos);
							String line = bos.toString();
							bw.write(line + "\n");
							appendVersionList(line);

						}
						bos.reset();
						pos = -1;
					}
				} else if (pos < 0) {
					pos = i;
				}
			}
			// A run still open at the end of a read is flushed as its own line. A string that
			// crosses a 4096-byte boundary therefore comes out as two lines, and a piece shorter
			// than three bytes is dropped.
			if (pos >= 0) {
				if (i - pos > 2) {
					bos.write(buffer, pos, i - pos);
					String line = bos.toString();
					bw.write(line + "\n");
					appendVersionList(line);
				}
				bos.reset();
			}
		}
		// Closing the BufferedWriter flushes the buffered text to the target file before the
		// underlying streams are closed.
		close(bos);
		close(bw);
		close(osw);
		close(os);
		close(is);
		is = null;
		return file.getAbsolutePath();

	}

	/**
	 * The block being built; it is non-null exactly while versionStartLine is not -1.
	 */
	private IpaVersionBean currVersionBean = null;
	/**
	 * Trace: a version line opens a block with counter 0. Each later line is appended with a "__"
	 * prefix; a version line resets the counter to 0, and any other line adds one. After five
	 * non-version lines the counter is 5. The next call then stores the block and tests that same
	 * line as a possible new block start. A block still open when input ends is not added to the
	 * list.
	 */
	private void appendVersionList(String line) {
		linenumber ++;
		if (versionStartLine != -1 && versionStartLine < 5) {

			currVersionBean.getLine().append("__").append(line);

			if (isVersionLine(line)) {
				versionStartLine = 0;
				currVersionBean.getVersionStr().add(line);
				
			} else {
				versionStartLine++;
			}
		} else {
			if (versionStartLine > 4) {
				// 终止
				versionStartLine = -1;
				this.verionsList.add(currVersionBean);
				currVersionBean = null;
			}

			if (isVersionLine(line)) {
				versionStartLine = 0;
				currVersionBean = new IpaVersionBean();
				currVersionBean.getVersionStr().add(line);
				currVersionBean.getLine().append("__").append(line);

			}

		}
	}

	private boolean isVersionLine(String line) {
		// The three tag checks only match lines that start with a digit and contain one of the
		// tags anywhere. Lines reaching here are at least three characters long, so charAt(0)
		// never throws.
		if (isTASDKVER(line)) {
			return true;
		} else if (isCSSDKVER(line)) {
			return true;
		} else if (isAASDKVER(line)) {
			return true;
		}

		// Only the first '.' is tested. It must be preceded by a digit and followed by a digit or
		// the end of the line: "3.2" and "1." match, while "v1.x" and ".5" do not.
		int a = line.indexOf(".");
		if (line.contains(".") && a > 0 && Character.isDigit(line.charAt(a - 1))
				&& ((line.length() - 1 == a) || Character.isDigit(line.charAt(a + 1)))) {
			return true;
		}
		return false;
	}

	/**
	 * TA SDK 的版本标记
	 */
	private String[] TAVER = new String[] { "4007", "4008", "4006", "4003", "4004", "4005", "4002", "4001", "4009" };

	private boolean isCSSDKVER(String line) {
		if (Character.isDigit(line.charAt(0))) {
			for (String tag : CSSDKVER) {
				if (line.contains(tag)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * CS SDK 的版本标记
	 */
	private String[] CSSDKVER = new String[] { "1009", "1008", "1007", "1010", "1011", "1012", "1006", "1005,", "1004",
			"1003", "1002", "1001" };

	private boolean isAASDKVER(String line) {
		if (Character.isDigit(line.charAt(0))) {
			for (String tag : AASDKVER) {
				if (line.contains(tag)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * AA SDK 的版本标记
	 */
	private String[] AASDKVER = new String[] { "1004", "1003", "1002", "1001", "1005" };

	private boolean isTASDKVER(String line) {
		if (Character.isDigit(line.charAt(0))) {
			for (String tag : TAVER) {
				if (line.contains(tag)) {
					return true;
				}
			}
		}
		return false;

	}

	/**
	 * An IOException on close is printed and not rethrown, so the run still returns the target
	 * path.
	 */
	private void close(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private List<IpaVersionBean> verionsList;
	
	private List<String> selfSDKVersion;
	
	
	private long linenumber;
	/**
	 * Returns the live list; it is null before the first run.
	 */
	public List<IpaVersionBean> getVerionsList() {

		return verionsList;
	}

	public List<String> getSelfSDKVersion() {
		return selfSDKVersion;
	}

}
