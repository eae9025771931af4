/*
 * Stand-in for the FTP server that holds the scripts: Apache FtpServer on ftpHost (config.properties), FTP's port 21,
 * with one user, ftpUsername/ftpPassword, whose home is target/ftp-home. A message's file_location is a path there.
 */
package stubs;

import java.io.File;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FtpStandIn {

	public static final File HOME = new File("target/ftp-home");

	public static FtpServer start(Properties config) throws FtpException {
		HOME.mkdirs();
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(config.getProperty("ftpHost"));
		listenerFactory.setPort(21);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName(config.getProperty("ftpUsername"));
		user.setPassword(config.getProperty("ftpPassword"));
		user.setHomeDirectory(HOME.getAbsolutePath());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		return server;
	}
}
