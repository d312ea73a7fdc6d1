/*
 * Command-line administration of ZooKeeper nodes that hold the Last Known State. It loads logging
 * settings and shows help when asked. Otherwise it asks for a yes/no confirmation on standard
 * input. After a yes, it reads mail settings, emails a usage alert, and runs one command against a
 * node through ZkNode only if that send succeeds. Commands are matched against the parsed
 * arguments in a fixed order, so the first match runs and any others are ignored; when none
 * matches, the usage text is printed.
 */
package tenx.tools.zkadmin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.mail.MessagingException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tenx.common.utils.CommandLineParser;
import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.email.EmailUtilities;
import tenx.common.utils.logs.Tracer;
import tenx.nprep.core.json.LksDataJson;

public class ZKAdmin {

    
    /**
     * Base directory for local settings; the logging configuration path below resolves to
     * /tenx/config/ntools.xml.
     */
    private static final  String rootPath = "/tenx/config";
    
	public static void main(String[] args) throws Exception {
		// Option names, matched as keys of the parsed arguments; the help text shows them as
		// --read, --write and so on.
		final String DELETE = "delete";
		final String READ = "read";
		final String LIST = "list";
		final String TREE = "tree";
		final String WRITE = "write";
		final String CREATE = "create";
		// Application name used to load configuration, both here and in every ZkNode built below.
		final String appName = "NZookeeper";
		final String DATA = "data";
	    String alertFrom = "";
        String password = "";
		final String pathToLog4jXml = rootPath + "/ntools.xml";
        Tracer.setContext(pathToLog4jXml);
        
        Logger tenxDefaultLog = LoggerFactory.getLogger("tenx.logging.Default");
        Logger tenxWatcherLog = LoggerFactory.getLogger("tenx.logging.Watcher");
        Logger tenxAlertsLog = LoggerFactory.getLogger("tenx.logging.Alerts");
  
        Tracer.putLogger(tenxDefaultLog);
        Tracer.putLogger(tenxWatcherLog);
        Tracer.putLogger(tenxAlertsLog);
		 
		CommandLineParser clp = new CommandLineParser(args);
		
		System.out.println("");
		
		// Help is handled before the prompt, the configuration, the alert and any ZooKeeper
		// connection, so it needs no mail or ZooKeeper settings.
		if(clp.noArguments() || clp.containsKey("h") || clp.containsKey("help"))
		{
			PrintFullHelp();
			return;
		}
		// Only "y" or "Y" continues. Any other answer, or no input at all, ends the run with nothing
		// done.
		System.out.println("Warning:This run can change the Last Known State in zookeepr.Do you want to continue? [y-yes/n-no]");
		 BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
		 // readLine gives null once input is closed, and equalsIgnoreCase(null) is false, so a run
		 // with piped empty input stops here.
		 String inputStr = bufferRead.readLine();
		 if("y".equalsIgnoreCase(inputStr))
		 {
		     // Configuration is loaded only after confirmation. The mail sender and its password
		     // must both be non-empty, or the run stops before any mail is sent or any node is
		     // touched.
		     ConfigManager properties = new ConfigManager(appName,new String[0]);
		     alertFrom = properties.getString("common.utils.mail.from");
		     password = properties.getString("common.utils.mail.password.xkcd");
		     Snippets.ThrowIfNullOrEmptyString(alertFrom, "please set Utils mail related propertie in config file");
	         Snippets.ThrowIfNullOrEmptyString(password, "please set Utils mail related propertie in config file");
	         // The alert goes out before a command is chosen. A run with no recognised command
	         // still sends mail and then prints usage, and a failed send blocks every command,
	         // reads included.
	         if(SendAlert(properties, alertFrom, password, args))
	         {
	             // Checked in the order read, delete, list, tree, write, create; for example
	             // "--read /a --delete /a" only reads.
	             if (clp.containsKey(READ)) 
	             {
	                 String path =  clp.getValue(READ);
	                 Snippets.ThrowIfNullOrEmptyString(path, "zk node path can not be null or empty!!!");
	                 // false means the node must already exist, or the constructor throws.
	                 // Building it also loads every descendant as a ZkNode.
	                 ZkNode zk = new ZkNode(path,appName,false);
	                 // Reads this node's data only; children are built but their data is not
	                 // fetched.
	                 zk.ReadData(false);
	                 System.out.println(zk.GetData());
	                 
	             } 
	             else if (clp.containsKey(DELETE)) 
	             {
	                 String path =  clp.getValue(DELETE);
	                 Snippets.ThrowIfNullOrEmptyString(path, "zk node path can not be null or empty!!!");
	                 ZkNode zk = new ZkNode(path,appName,false);
	                 // Removes the node and every descendant found at construction, children
	                 // first.
	                 zk.Delete();
	                 
	                 
	             } 
	             else if (clp.containsKey(LIST))
	             {
	                 String path =  clp.getValue(LIST);
	                 Snippets.ThrowIfNullOrEmptyString(path, "zk node path can not be null or empty!!!");
	                 ZkNode zk = new ZkNode(path,appName,false);
	                 zk.PrintList();
	             }
	             else if (clp.containsKey(TREE))
	             {
	                 String path =  clp.getValue(TREE);
	                 Snippets.ThrowIfNullOrEmptyString(path, "zk node path can not be null or empty!!!");
	                 ZkNode zk = new ZkNode(path,appName,false);
	                 zk.PrintTree();
	                 
	             }
	             else if (clp.containsKey(WRITE) && clp.containsKey(DATA)) 
	             {
	                 String nodePath =  clp.getValue(WRITE);
	                 String dataPath = clp.getValue(DATA);
	                 Snippets.ThrowIfNullOrEmptyString(nodePath, "ZooKeeper node can not be null or empty!!!");
	                 Snippets.ThrowIfNullOrEmptyString(dataPath, "data file path can not be null or empty!!!");
	                 try
	                 {
	                     // The file is parsed as LksDataJson and its asString form is what gets
	                     // stored, so a file that fails to parse never reaches the node.
	                     // Connection and write errors land in the same catch and print the same
	                     // "Invalid data" message.
	                     LksDataJson data = new LksDataJson(GetFileContent(dataPath),appName);
	                     ZkNode zk = new ZkNode(nodePath,appName,false);
	                     zk.WriteData(data.asString());
	                 }
	                 catch(Exception ex)
	                 {
	                     System.out.println("Invalid data!! please check the data json format");
	                     System.out.println(ex);
	                 } 
	             } 
	             else if (clp.containsKey(CREATE) && clp.containsKey(DATA)) 
	             {
	                 // Unlike write, --data here is the literal text stored in the node, not a
	                 // file path, and it may be omitted.
	                 String nodePath =  clp.getValue(CREATE);
	                 String dataPath = clp.getValue(DATA);
	                 Snippets.ThrowIfNullOrEmptyString(nodePath, "ZooKeeper node can not be null or empty!!!");
	                 try
	                 {  
	                     // true creates the node and any missing ancestors before the write.
	                     ZkNode zk = new ZkNode(nodePath, appName, true);
	                     // With no --data, the node ends up holding an empty byte array.
	                     if (dataPath == null) {
	                         dataPath = "";
	                     }
	                     zk.WriteData(dataPath);
	                 }
	                 catch(Exception ex)
	                 {
	                     System.out.println("Error in creating the zk node!!");
	                     System.out.println(ex);
	                 }
	             }
	             else {
	                 PrintUsageHelp();
	             }
	             
	         }
	         else {
	                 // No node operation runs when the alert could not be sent.
	                 System.out.println("Failed to send alert mail...try again!!");
	             }
		     }
		}

    
    /**
     * Sends a high-priority alert with the user name, local IP address and full argument list,
     * using TLS, through the mail server in the settings (smtp.office365.com:587 by default). Any
     * failure is printed and returns false instead of throwing, so the caller can refuse to proceed.
     */
    private static boolean SendAlert(ConfigManager properties, String alertFrom, String password,String[] args) throws UnknownHostException, MessagingException {
        // Host and port come from the settings with fallbacks; TLS is switched on just before
        // sending.
        final String UTILS_MAIL_HOST = properties.getString("common.utils.mail.host", "smtp.office365.com");
        final int UTILS_MAIL_PORT = properties.getInt("common.utils.mail.port", 587);
            try
            {
                
                // recipient's email ID needs to be mentioned.
                  EmailUtilities mail = new EmailUtilities(UTILS_MAIL_HOST,UTILS_MAIL_PORT,alertFrom,password);
                  mail.setPriorityHigh();
                  String[] toList = {"alerts-team@company.example"};
                  mail.setTo(toList);
                  String[] ccList = {"reviewer@company.example"};
                  mail.setCc(ccList);
                  mail.setSubject("Zookeeper Admin Tool Usage Alert");
                  StringBuilder sb = new StringBuilder();
                  // The body has three lines: the OS user, the local host's IP address under the
                  // "Machine Name" label, and the arguments joined with spaces, e.g. "--read /a".
                  sb.append("User Name :"+System.getProperty("user.name")+"\n");
                  sb.append("Machine Name :"+InetAddress.getLocalHost().getHostAddress()+"\n");
                  sb.append("CommandLine arguments :"+StringUtils.join(args," ") +"\n");
                  mail.setMessage(sb.toString());
                  mail.enableTLS();
                  mail.Send();
                  return true;
               }
            catch (Exception e)
               {
                  System.out.println(e);
                  return false;
               }
            
      } 
    
    /**
     * Reads the whole file and decodes it with the platform default charset. A missing file throws
     * IOException, which the write branch catches and prints.
     */
    private static String GetFileContent(String path) throws IOException
    {
       return new String(Files.readAllBytes(Paths.get(path)));
    }
    
    /**
     * Prints the banner and description, then the same usage text shown when no command matches.
     */
    private static void PrintFullHelp()
	{
		System.out.println("+-------------------------------------------------------------------------------------+");
		System.out.println("|                                nZookeeper                                           |");
		System.out.println("+-------------------------------------------------------------------------------------+");
		System.out.println("**This tool is used for managing LAST_KNOWN_STATE( zk nodes) in Zookeeper.**");
		System.out.println("");
		PrintUsageHelp();
		  
		
	}
	/**
	 * The write option takes a file path, while create takes the data itself.
	 */
	private static void PrintUsageHelp()
	{
		System.out.println("______________________________________________________________________________________");
		System.out.println("| Usage:                                                                              |");
		System.out.println("|  -h or -help                                                                        |");
		System.out.println("| Prints this message....                                                             |");
		System.out.println("|                                                                                     |");
		System.out.println("|  --read <zk_node_path>       ==> reads the content of the node                      |");
		System.out.println("|  --list <zk_node_path>       ==> list the all nodes, starting from given node       |");
		System.out.println("|  --delete <zk_node_path>     ==> deletes the node and all child nodes of it         |");
		System.out.println("|  --tree   <zk_node_path>     ==> prints the tree structure of node and children     |");
		System.out.println("|  --write <zk_node_path> --data <lksDataJson_file_path> ==> writes data to node      | ");
		System.out.println("|  --create <zk_node_path> --data <data> ==> creates new zk node with given data      | ");
		System.out.println("|_____________________________________________________________________________________|");
	}
}
