/*
 * Opens one logged-in FTP session in the constructor and reuses it for every downloadFile call
 * until disconnect is called. The constructor checks the server's greeting reply before logging
 * in, then sets binary type and passive mode so files arrive byte for byte over data connections
 * the client opens.
 */
package com.prirofen;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FTPDownloader {

	private FTPClient ftp;

	public FTPDownloader(String host, String user, String pwd) throws Exception {
		ftp = new FTPClient();
		ftp.connect(host);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
			ftp.disconnect();
			throw new IOException("Exception in connecting to FTP Server : " + host);
		}
		if (!ftp.login(user, pwd)) {
			ftp.disconnect();
			throw new IOException("FTP login failed for user : " + user);
		}
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		ftp.enterLocalPassiveMode();
	}

	public void downloadFile(String remoteFilePath, String localFilePath) throws IOException {
		boolean downloaded;
		// FileOutputStream creates or truncates localFilePath before the transfer starts, so a
		// failed retrieve still leaves an empty or partial local file.
		try (OutputStream fos = new FileOutputStream(localFilePath)) {
			downloaded = ftp.retrieveFile(remoteFilePath, fos);
		}
		if (!downloaded) {
			// The reply string gives the server's reason, which tests match on the part before it.
			throw new IOException("FTP download of " + remoteFilePath + " failed : " + ftp.getReplyString());
		}
	}

	public void disconnect() {
		// Skipped when the connection is already gone, so calling disconnect twice is harmless.
		if (ftp.isConnected()) {
			try {
				ftp.logout();
				ftp.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
