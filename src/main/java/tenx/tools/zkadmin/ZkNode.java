/*
 * Loads a ZooKeeper node and its whole subtree into memory as a tree of ZkNode objects, then
 * reads, writes, clears, deletes or prints them. A root node opens its own ZooKeeper session from
 * configuration. Each child is built recursively during its parent's construction and reuses the
 * parent's session. Construction checks the path, creates missing nodes when asked and lists the
 * children, so the tree is a snapshot of the structure at that moment. Data is fetched only by
 * ReadData, and the object is the session watcher, which only logs events.
 */
package tenx.tools.zkadmin;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

import tenx.common.utils.Snippets;
import tenx.common.utils.config.ConfigManager;
import tenx.common.utils.logs.Tracer;

public class ZkNode implements Watcher  
{
	private String _name;
	private String _path;
	/**
	 * Null for a root node; children use it to reach the shared session.
	 */
	private ZkNode _parent;
	private ArrayList<ZkNode> _children;
	/**
	 * Null until ReadData runs.
	 */
	private String _data;
	private String _appName;
	/**
	 * One session per tree: opened by the root in Initialize and copied into each child.
	 */
	private ZooKeeper _zk;
	private ConfigManager _properties;
	private Tracer _t;
	private String _className = "ZkNode";
	/**
	 * Set when listing or building children failed; Print rethrows it.
	 */
	private Exception _childrenError;
	
	// Root zkNode
	public ZkNode(String path, String appName, boolean createIfnotExists)
			throws Exception {

		// Root node: loads the configuration that Initialize needs to open the session.
		Snippets.ThrowIfNull(appName, "Parent can not be null!!!");
		this._appName = appName;
		this._properties = new ConfigManager( _appName, new String[0]);
		Initialize(path, createIfnotExists);

	}

	// Child zkNode
	public ZkNode(String path, ZkNode parent, String appName, boolean createIfnotExists)
			throws Exception {
		Snippets.ThrowIfNull(parent, "Parent can not be null!!!");
		Snippets.ThrowIfNull(appName, "Parent can not be null!!!");
		this._appName = appName;
		this._parent = parent;
		// The child takes the parent's session before Initialize, so Initialize skips opening one
		// and _properties stays unset for children.
		this._zk = this._parent.getZk();
		Initialize(path, createIfnotExists);

	}
	
	private void Initialize(String path, boolean createIfnotExists) throws Exception {
		_t = new Tracer( _appName, _className);
		// The path must start with "/" and must not end with one. "/a/b" passes, while "a/b",
		// "/a/" and "/" itself fail.
		if ( !path.startsWith("/") || path.endsWith("/") )
		{
			throw new Exception("Invalid path!!");
		}

		if (_zk == null) {
			List<Object> zkHostArray = _properties.getList("common.zk.hosts");
			// Hosts from the list setting are joined with commas into one connect string; e.g.
			// [h1, h2] gives "h1,h2".
			String zkHosts = StringUtils.join(zkHostArray, ",");
			Snippets.ThrowIfNullOrEmptyString(zkHosts, "common.zk.hosts cannot be null or empty!");
			int sessionTimeoutMilliseconds = _properties
					.getInt("common.lks.zk.sessionTimeout.milliseconds");
			if (sessionTimeoutMilliseconds <= 0) {
				throw new IllegalArgumentException("common.lks.zk.sessionTimeout.milliseconds needs to be greater" +
									" than 0!");
			}

			// The session uses this node as its default watcher. The ZooKeeper constructor returns
			// before the connection is established, so the exists call below is the first request.
			this._zk = new ZooKeeper(zkHosts, sessionTimeoutMilliseconds,
					this);
		}

		// Without createIfnotExists, a missing path aborts construction here.
		if (_zk.exists(path, false) == null) {
		    if (!createIfnotExists) {
			throw new Exception("No such path exist in zookeepr");
		    }
		    createNode(path);
		}
		
		// The name is the last segment: "/a/b" becomes "a/b", then [a, b], then "b".
		String modifiedPath = path.substring(1);
		String[] nodenames = modifiedPath.split("/");
		this._name = nodenames[nodenames.length-1];
		this._path = path;
		this._children = new ArrayList<ZkNode>();
		// Runs last because FindChildren reads _path and _children. It recurses through the child
		// constructor, so one root constructor call walks the full subtree.
		FindChildren();
	}
	
	private void createNode(String path) throws InterruptedException, KeeperException
	{
		final String my_name = "createNode";
		StringBuilder pathBuilder = new StringBuilder();
		// Creates each missing ancestor in turn as a persistent node with empty data and an open ACL,
		// e.g. "/a/b" creates "/a" and then "/a/b".
		// NODEEXISTS from a concurrent creator is tolerated.
		String[] pathSegments = StringUtils.split(path, "/");
		for (String pathSegment : pathSegments) {
			pathBuilder.append("/").append(pathSegment);
			String pathCurrent = pathBuilder.toString();
			try {
				if (_zk.exists(pathCurrent, false) == null) {
					_zk.create(pathCurrent, new byte[0],
							ZooDefs.Ids.OPEN_ACL_UNSAFE,
							CreateMode.PERSISTENT);
					_t.info(my_name, "Created zk node: " + pathCurrent);
				}
			} catch (KeeperException e) {
				if (e.code() != KeeperException.Code.NODEEXISTS) {
					throw e;
				} else {
					_t.info(my_name, "Node " + pathCurrent + "already exists!");
				}
			}
		}
	}

	private void FindChildren() {
		final String my_name = "FindChildren";
		try {
			// Errors while listing or building children are logged and kept, so the child list may
			// be partial or empty. Printing such a node throws the kept error.
			List<String> childNodes = getZk().getChildren(_path, false);
			
			for(String n : childNodes)
			{
				// Child paths extend this one, e.g. "/a" with child "b" gives "/a/b". A failure
				// partway keeps the children already added.
				ZkNode child = new ZkNode(_path + "/" + n, this,  _appName, false);
				_children.add(child);
			}
			
		} catch (KeeperException e1) {
			_t.error(my_name, e1);
			_childrenError = e1;
		} catch (InterruptedException e1) {
			_t.error(my_name, e1);
			_childrenError = e1;
		} catch (Exception e) {
			_t.error(my_name, e);
			_childrenError = e;
		}
		
	}

	/**
	 * Returns this node's session or walks up the parent chain. Children copy the session at
	 * construction, so the walk normally ends at the first node.
	 */
	public ZooKeeper getZk() {
		if (_zk != null) {
			return _zk;
		} else {
			return _parent.getZk();
		}
		
	}
	
	
	public String GetName()
	{
		return _name;
	}
	
	public String GetData()
	{
		return _data;
	}

	public List<ZkNode> GetChildren() {
		return _children;
	}
	

	
	public void ReadData(boolean readChildData) throws KeeperException,
			InterruptedException {
		final String my_name = "ReadData";
		try
		{
			 // The bytes are decoded with the platform default charset. A node holding no data
			 // reads as an empty string.
			 byte[] bytes = getZk().getData(_path, false, null);
			 _data = bytes == null ? "" : new String(bytes);
			 if(readChildData)
			 {
				 // Recurses over the child list captured at construction.
				 for(ZkNode c : _children)
				 {
					 c.ReadData(true);
				 }
			 }
		}
		catch(KeeperException e)
	    {
			_t.error(my_name,e);
			throw e; 
	    }
		catch(InterruptedException e)
	    {
		  _t.error(my_name, e);
		  throw e;
	    }
	}

	public void WriteData(String data) throws KeeperException,
			InterruptedException {
		final String my_name = "WriteData";
		try {
			// exists with watch true registers a watch reported to process. Its version makes
			// setData conditional: the write fails with a version error if the node changed in
			// between.
			Stat stat = _zk.exists(_path, true);
			_zk.setData(_path, data.getBytes(), stat.getVersion());
		} catch (KeeperException e) {
			_t.error(my_name, e);
			throw e;
		} catch (InterruptedException e) {
			_t.error(my_name, e);

			throw e;
		}
	}

	public void ClearData(boolean clearChildData) throws KeeperException,
			InterruptedException {
		final String my_name = "ClearData";
		try {
			Stat stat = getZk().exists(_path, true);
			// Writes an empty byte array at the version just read, then clears the children depth
			// first when asked.
			_zk.setData(_path, "".getBytes(), stat.getVersion());

			if (clearChildData) {
				for (ZkNode c : _children) {
					c.ClearData(true);
				}
			}
		} catch (KeeperException e) {
			_t.error(my_name, e);

			throw e;
		} catch (InterruptedException e) {
			_t.error(my_name, e);

			throw e;
		}
	}

	public void Delete() throws InterruptedException, KeeperException
	{
	  final String my_name = "Delete";

	  // Deep first node deletion....
	  
	  try
	   {
		  // Children go first because ZooKeeper refuses to delete a node that still has children.
		  // The list is the construction-time snapshot.
		  if (_children.size() > 0) {
			  for (ZkNode z : _children) {
				  z.Delete();
			  }
		  }

		  // Version -1 matches any version of the node.
		  getZk().delete(_path, -1); // delete the node.
	   }

	  catch(InterruptedException e)
	  {
		  _t.error(my_name, e);

		throw e;
	  }
	  catch(KeeperException e)
	  {
	      _t.error(my_name, e);

		throw e;
	  }
	}
	
	public void PrintTree() throws Exception
	{
	  final String my_name = "PrintTree";
	  try
	  {
		  StringBuilder treeFormat = new StringBuilder();
		  // Level 0 prints the root without indentation; true selects the tree format.
		  Print(0, treeFormat, true);
		  System.out.println(treeFormat.toString());
	  }
	  catch (Exception e)
	  {
		  _t.error(my_name, e);
	
		  throw e;
	  }
	}
	
	public void PrintList() throws Exception
	{
	  final String my_name = "PrintList";
	  try
	  {
		  StringBuilder treeFormat = new StringBuilder();
		  // false selects the plain list format.
		  Print(0, treeFormat, false);
		  System.out.println(treeFormat.toString());
	  }
	  catch (Exception e)
	  {
		  _t.error(my_name, e);
	
		  throw e;
	  }
	}
	
	/**
	 * Each level is indented one more tab. In tree mode the name is wrapped as "---[name]" and
	 * followed by blank lines. In list mode, /a with child b gives "a\n\tb\n". A node whose children
	 * could not all be loaded throws instead of printing part of the subtree.
	 */
	private void Print(int level,StringBuilder sb,boolean printTree) throws Exception
	{
		if (_childrenError != null) {
			throw _childrenError;
		}
		StringBuilder line = new StringBuilder();
		for(int i=0;i<level;i++)
		{
			line.append("\t");
		}
		if(printTree)
		{
			line.append("---[" + _name + "]\n\n\n");
		}
		else
		{
			line.append(_name + "\n");
		}
		sb.append(line.toString());
		// Children print one level deeper, in the order they were listed at construction.
		level++;
		for (ZkNode n: _children) {
			n.Print(level, sb, printTree);
		}
	}

	/**
	 * Callback for the session and for the watches set by WriteData and ClearData. It only logs,
	 * so no event changes the in-memory tree.
	 */
	@Override
	public void process(WatchedEvent event) {
		final String my_name = "process(WatchedEvent)";
		_t.debug(my_name, "Event received with event.getPath() = " + event.getPath());
		switch (event.getType()) {
	      case None:              _t.debug(my_name, "Event received with event.getType() = None"); break;
	      case NodeDeleted:       _t.debug(my_name, "Event received with event.getType() = NodeDeleted"); break;
	      case NodeChildrenChanged:_t.debug(my_name, "Event received with event.getType() = NodeChildrenChanged"); break;
	      case NodeCreated:        _t.debug(my_name, "Event received with event.getType() = NodeCreated"); break;
	      case NodeDataChanged:    _t.debug(my_name, "Event received with event.getType() = NodeDataChanged"); break;
	      default:                 _t.debug(my_name, "Event received with event.getType() = <unknown>"); break;
	    }
		
		switch (event.getState()) {
	      case AuthFailed:        _t.debug(my_name, "Event received with event.getState() = AuthFailed"); break;
	      case Disconnected:      _t.debug(my_name, "Event received with event.getState() = Disconnected"); break;
	      // An expired session cannot be reused, and nothing here reopens one.
	      case Expired:           _t.error(my_name, "ZooKeeper session has expired!!"); break;
	      case SyncConnected:     _t.debug(my_name, "Event received with event.getState() = SyncConnected"); break;
	      default:                _t.debug(my_name, "Event received with event.getState() = <unknown>"); break;
	    }
		
	}
}
