import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in for the back-office upload server of System180.transferToServer: an Apache FtpServer
 * on this machine with one user whose home holds the back-office folders pdf/, sys/ and img/.
 * Usage: java -cp "target/stubs/*" stubs/ftp/BackOfficeFtp.java PORT HOME USER PASSWORD
 */
public class BackOfficeFtp {
  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    File home = new File(args[1]);
    String base = "html/webseiten/shelfplanner_backoffice_2017/resource/auftragsdateien/";
    for (String dir : new String[] {"pdf", "sys", "img"}) {
      new File(home, base + dir).mkdirs();
    }
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setPort(port);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName(args[2]);
    user.setPassword(args[3]);
    user.setHomeDirectory(home.getAbsolutePath());
    user.setAuthorities(List.<Authority>of(new WritePermission()));
    factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
    factory.getUserManager().save(user);
    FtpServer server = factory.createServer();
    server.start();
    System.out.println("FTP stand-in on port " + port + ", home " + home.getAbsolutePath());
  }
}
