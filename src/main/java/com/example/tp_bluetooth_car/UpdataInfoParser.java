/*
 * Two static helpers for the update check. The first turns the version XML into an UpdataInfo; the
 * second downloads the package to updata.apk in external storage and reports progress on a dialog.
 */
package com.example.tp_bluetooth_car;

import android.app.ProgressDialog;
import android.os.Environment;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

/* 解析版本文件，下载新版本 */
public class UpdataInfoParser {

	/* <info><version/><url/><description/></info> */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		UpdataInfo info = new UpdataInfo();
		int type = parser.getEventType();
		// Walks every pull event. The three tags are matched by name at any depth, other tags are
		// ignored, a missing tag leaves its field null, and a repeated tag keeps its last text.
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				if ("version".equals(parser.getName())) {
					info.setVersion(parser.nextText());
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText());
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText());
				}
			}
			type = parser.next();
		}
		return info;
	}

	/* 下载安装包到外部存储，进度显示在 pd 上 */
	public static File getFileFromServer(String path, ProgressDialog pd)
			throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path)
				.openConnection();
		conn.setConnectTimeout(5000);
		// The maximum comes from Content-Length, which is -1 when the server omits the header.
		pd.setMax(conn.getContentLength());
		File file = new File(Environment.getExternalStorageDirectory(),
				"updata.apk");
		InputStream is = conn.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		// Progress counts cumulative bytes: a 2500-byte body read as 1024, 1024 and 452 bytes sets
		// progress to 1024, 2048 and 2500.
		while ((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
			total += len;
			pd.setProgress(total);
		}
		fos.close();
		is.close();
		return file;
	}
}
