/*
 * Stores an access-control realm of groups and users, with their roles and attributes, as XML
 * files in one directory, read and written with JDOM. GeneralManager owns a counter file holding a
 * version and two ID counters, along with a GroupManager. GroupManager keeps groups in a map keyed
 * by name and writes the group table. Each group's GroupWrapper holds a UserManager whose users
 * live in a separate file named from the group ID. Every change edits the objects in memory and
 * then rewrites the affected file in full; start loads the counter file, the group table and then
 * each user file, and falls back to initdb if any load fails.
 */
package com.pelvonia.asteria.security.aac;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderSAX2Factory;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class FileRealm extends IRealm
{
    /**
     * Data directory path, which always ends in the platform separator so that file names can be
     * joined to it with a plain concat.
     */
    private String _dir;
    /**
     * Prefix put before every file name so that several realms can share one directory; it is
     * empty when the one-argument constructor is used.
     */
    private String _prefix;
    /**
     * Root of the manager tree; it shares the realm's directory and prefix through the inner-class
     * link to this object.
     */
    private GeneralManager _man;

    /**
     * Delegates with an empty prefix, so the files are named just A, G, and U followed by a group
     * ID.
     */
    public FileRealm( String dir) throws RealmException
    {
        this( dir, "");
    }

    public FileRealm( String dir, String prefix) throws RealmException
    {
        // An existing path must be a directory; a missing one is created together with its
        // parents, and a false result from mkdirs is reported as a RealmException.
        File file = new File( dir);
        if ( file.exists())
        {
            if ( !file.isDirectory())
                throw new RealmException( "It is not directory: "+dir);
        }
        else
        {
            if ( !file.mkdirs())
                throw new RealmException( "Can not create directory: "+dir);
        }

        // Adds a trailing separator when one is missing: for example "/data/aac" becomes
        // "/data/aac/", while "/data/aac/" is kept as it is.
        if ( dir.charAt(dir.length()-1) == File.separatorChar)
            _dir = dir;
        else
            _dir = new StringBuilder( 128).append( dir).append( File.separatorChar).toString();
        _prefix = prefix;
        // Must stay after the two assignments above, because the GeneralManager constructor builds
        // its file names from _dir and _prefix and would otherwise read them while still null.
        _man = new GeneralManager();
    }

    /**
     * Resets the realm to an empty database without deleting anything. Every entry already in the
     * directory is moved into a new subfolder, including earlier backup folders and files written
     * under other prefixes. The counter file and an empty group table are then written, and
     * RealmHelper.init runs against those fresh files.
     */
    void initdb() throws RealmException
    {
        File file = new File( _dir);
        // listFiles returns null when the path cannot be read as a directory; both null and an
        // empty array skip the backup step.
        File[] files = file.listFiles();
        if ( files !=null && files.length>0) 
        {
            // Move the existing files into a timestamped backup directory
            try
            {
            	System.out.println( "Initialize AAC files");
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern( "yyyyMMdd-HHmmss");
                // The pattern yields year, month and day, a hyphen, then hour, minute and second.
                // Two runs within the same second produce the same name, so Files.createDirectory
                // throws and the run ends in a RealmException.
                String backupName = LocalDateTime.now().format( formatter);
                
                // The backup folder is a child of the data directory itself. The file list was
                // taken before the folder is created, so the loop never tries to move the folder
                // into itself.
                Path backupDir = Paths.get( file.getAbsolutePath(), backupName);
                Files.createDirectory( backupDir);

                for ( int i=0; i<files.length; i++)
                {
                    Path dest = backupDir.resolve( files[i].getName());
                    Files.move( files[i].toPath(), dest);
                }
            }
            catch ( IOException e)
            {
                e.printStackTrace();
                throw new RealmException( e);
            }
        }
        // The counter file is reset and written first, then the group table is emptied and
        // written; per-group user files are handled only by the move above.
        _man.init();
        RealmHelper.init( this);
	}

    /**
     * Loads the stored data and returns true when every file parses. On a RealmException from
     * loading, it prints the trace, rebuilds an empty database through initdb and returns false. A
     * false result therefore means the realm now starts empty and the old files sit in a backup
     * folder. An exception thrown by initdb itself propagates to the caller.
     */
    boolean start() throws RealmException
    {
    	try
    	{
            _man.start();
            return true;
    	}
    	catch ( RealmException e)
    	{
    		// Stored data could not be loaded; start over with a fresh database
    		e.printStackTrace();
    		initdb();
    		return false;
    	}
    }

    boolean stop() throws RealmException
    {
        return false;
    }

    int getVersion()
    {
        return _man.getVersion();
    }

    void setVersion( int version)
    {
        // GeneralManager writes the counter file only when the value actually changes.
        _man.setVersion( version);
    }

    boolean existUser( String groupname, String username) throws RealmException
    {
        return _man.getUserManager( groupname).exist( username);
    }

    /**
     * Unknown groups raise GroupNotFoundException and unknown users raise UserNotFoundException.
     * The result is a clone, a separate instance from the stored User, whereas the change methods
     * below edit the stored instance and then rewrite the file.
     */
    User getUser( String groupname, String username) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        return (User)_man.getUserManager( groupname).get( username).clone();
    }

    User createUser( String groupname, String username, Password password) throws GroupNotFoundException, AlreadyExistUserException, RealmException
    {
    	// create allocates a new user ID (persisting the counter), stores the user and writes the
    	// group's user file. RealmHelper.initUser then receives that stored instance, and the
    	// result is looked up again only afterwards and cloned.
    	User user = _man.getUserManager( groupname).create( username, password);
        RealmHelper.initUser( this, groupname, username, user);
        return (User)_man.getUserManager( groupname).get( username).clone();
    }

    void removeUser( String groupname, String username) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        _man.getUserManager( groupname).remove( username);
    }

    void changeUsername( String groupname, String username, String newusername) throws GroupNotFoundException, UserNotFoundException, AlreadyExistUserException, RealmException
    {
        // The new name is checked first, so a clash throws before anything changes. get then
        // throws if the old name is missing, still before any change. The same User object keeps
        // its ID; remove writes the file without it, and put writes the file again under the new
        // name.
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        if ( uman.exist( newusername))
            throw new AlreadyExistUserException( newusername);
        User user = uman.get( username);
        uman.remove( username);
        user.setName( newusername);
        uman.put( user);
    }

    void changePassword( String groupname, String username, Password newpassword) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        // Same pattern as the user methods below: fetch the stored User, change it in place, then
        // have update rewrite the group's whole user file from the map, which holds that same
        // instance.
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        User user = uman.get( username);
        user.setPassword( newpassword);
        uman.update();
    }

    void setAttribute( String groupname, String username, String key, Object o) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        User user = uman.get( username);
        user.setAttribute( key, o);
        uman.update();
    }

    void removeAttribute( String groupname, String username, String key) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        User user = uman.get( username);
        user.removeAttribute( key);
        uman.update();
    }

    void removeRoleAll( String groupname, String username) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        User user = uman.get( username);
        // Clearing roles with null works for storage, because update writes role elements only
        // when getRoles returns a non-null array.
        user.setRoles( null);
        uman.update();
    }

    void removeRole( String groupname, String username, String role) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        User user = uman.get( username);
        user.removeRole( role);
        uman.update();
    }

    void addRole( String groupname, String username, String role) throws GroupNotFoundException, UserNotFoundException, RealmException
    {
        GeneralManager.GroupManager.GroupWrapper.UserManager uman = _man.getUserManager( groupname);
        User user = uman.get( username);
        user.addRole( role);
        uman.update();
    }

    /**
     * Names come back in HashMap iteration order, not sorted.
     */
    String[] getUserList( String groupname) throws GroupNotFoundException, RealmException
    {
        return _man.getUserManager( groupname).list();
    }

    boolean existGroup( String groupname) throws RealmException
    {
        return _man.getGroupManager().exist( groupname);
    }

    /**
     * Unlike getUser, this returns the stored Group instance itself, not a clone.
     */
    Group getGroup( String groupname) throws GroupNotFoundException, RealmException
    {
        return _man.getGroupManager().get( groupname).getValue();
    }

    Group createGroup( String groupname, Password password) throws AlreadyExistGroupException, RealmException
    {
        // A name that already exists throws before any group ID is allocated. The password goes
        // only to RealmHelper.initGroup; the group table written here holds just the ID, name,
        // roles and attributes.
        Group group = _man.getGroupManager().create( groupname);
        RealmHelper.initGroup( this, groupname, group, password);
        return _man.getGroupManager().get( groupname).getValue();
    }

    void removeGroup( String groupname) throws GroupNotFoundException, RealmException
    {
        // Also deletes the group's user file once the group table has been rewritten.
        _man.getGroupManager().remove( groupname);
    }

    void setGroupAttribute( String groupname, String key, Object o) throws GroupNotFoundException, RealmException
    {
        // Same pattern as the group methods below: edit the stored Group in place, then rewrite
        // the whole group table.
        GeneralManager.GroupManager gman = _man.getGroupManager();
        Group group = gman.get( groupname).getValue();
        group.setAttribute( key, o);
        gman.update();
    }

    void removeGroupAttribute( String groupname, String key) throws GroupNotFoundException, RealmException
    {
        GeneralManager.GroupManager gman = _man.getGroupManager();
        Group group = gman.get( groupname).getValue();
        group.removeAttribute( key);
        gman.update();
    }

    void removeGroupRoleAll( String groupname) throws GroupNotFoundException, RealmException
    {
        GeneralManager.GroupManager gman = _man.getGroupManager();
        Group group = gman.get( groupname).getValue();
        group.setRoles( null);
        gman.update();
    }

    void removeGroupRole( String groupname, String role) throws GroupNotFoundException, RealmException
    {
        GeneralManager.GroupManager gman = _man.getGroupManager();
        Group group = gman.get( groupname).getValue();
        group.removeRole( role);
        gman.update();
    }

    void addGroupRole( String groupname, String role) throws GroupNotFoundException, RealmException
    {
        GeneralManager.GroupManager gman = _man.getGroupManager();
        Group group = gman.get( groupname).getValue();
        group.addRole( role);
        gman.update();
    }

    /**
     * Returns every stored group name for which Group.isChildGroup holds against the given name,
     * or an empty array if none do.
     */
    String[] getGroupList( String groupname) throws GroupNotFoundException, RealmException
    {
        return _man.getGroupManager().list( groupname);
    }

    /**
     * Owns the counter file, which holds the version and the last user and group IDs, and owns the
     * GroupManager. Because it is an inner class, it and its nested classes read _dir and _prefix
     * from the enclosing realm.
     */
    class GeneralManager
    {
        /**
         * Last user ID handed out; 0 means none yet, so the first new ID is 1. One counter serves
         * every group, so user IDs never repeat across groups.
         */
        private long _userid = 0L;
        /**
         * Last group ID handed out; it works like _userid, and its value also names each group's
         * user file.
         */
        private long _groupid = 0L;
        /**
         * Stays 0 until it is loaded from the counter file; init sets it to 13.
         */
        private int _version = 0;

        private GroupManager _gman;
        private String _filename;

        GeneralManager()
        {
            // With a directory of "/data/aac/" and a prefix of "x", the counter file is
            // "/data/aac/xA" and the group table is "/data/aac/xG".
            _filename = _dir.concat( createCounterTablename());
            _gman = new GroupManager( _dir.concat( createGroupTablename()));
        }

        int getVersion()
        {
            return _version;
        }

        void setVersion( int version) throws RealmException
        {
            if ( version != _version)
            {
                _version = version;
                update();
            }
        }

        /**
         * Parses the counter file, then loads the groups. A missing file or bad XML becomes a
         * RealmException, and documents with a DOCTYPE declaration are rejected by the feature set
         * below.
         */
        void start() throws RealmException
        {
            Document doc = null;
            try
            {
            	SAXBuilder builder = new SAXBuilder( new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser") );
                builder.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true);
                doc = builder.build( new File( _filename));
            }
            catch ( Exception e)
            {
                throw new RealmException( e);
            }
            if ( doc != null)
            {
                try
                {
                    Element rootElem = doc.getRootElement();

                    String version = rootElem.getAttributeValue( "version");
                    // A missing, empty or non-numeric version leaves _version unchanged, whereas a
                    // non-numeric count below raises an exception.
                    if ( version!=null && version.length()>0)
                    {
                        try
                        {
                            _version = Integer.parseInt( version);
                        }
                        catch ( NumberFormatException e)
                        {
                        }
                    }

                    // Only the first group element and the first user element are read; a missing
                    // count attribute leaves that counter at its current value.
                    List<Element> grouplist = rootElem.getChildren( "group");
                    if ( grouplist != null && grouplist.size()>0)
                    {
                        String s = grouplist.get(0).getAttributeValue( "count");
                        if ( s != null)
                            _groupid = Long.parseLong( s);
                    }
                    List<Element> userlist = rootElem.getChildren( "user");
                    if ( userlist != null && userlist.size()>0)
                    {
                        String s = userlist.get(0).getAttributeValue( "count");
                        if ( s != null)
                            _userid = Long.parseLong( s);
                    }
                }
                catch ( Exception e)
                {
                    throw new RealmException( e);
                }
                // Counters are loaded before the groups, so IDs created later continue from the
                // stored values instead of restarting at 1.
                _gman.start();
            }
            else
                throw new RealmException();
        }

        /**
         * Resets both counters, sets the version to 13 and writes the counter file, then empties
         * the group table; no user file is touched here.
         */
        void init()
        {
            _userid = 0L;
            _groupid = 0L;
            _version = 13;
            update();
            _gman.init();
        }

        GroupManager getGroupManager()
        {
            return _gman;
        }

        GroupManager.GroupWrapper.UserManager getUserManager( String groupname) throws GroupNotFoundException
        {
            // Throws GroupNotFoundException for an unknown group name.
            return _gman.get( groupname).getManager();
        }

        /**
         * File names are the prefix plus a letter: 'A' for the counter file, 'G' for the group
         * table, and 'U' plus the group ID for a user file. For example, prefix "x" and ID 7 give
         * "xU7".
         */
        String createCounterTablename()
        {
            return new StringBuilder( 64).append( _prefix).append( 'A').toString();
        }

        String createGroupTablename()
        {
            return new StringBuilder( 64).append( _prefix).append( 'G').toString();
        }

        String createUserTablename( long id)
        {
            return new StringBuilder( 64).append( _prefix).append( 'U').append( id).toString(); 
        }

        long createNewUserID() throws RealmException
        {
            // Pre-increment: with _userid at 4, this returns 5 and writes the counter file first,
            // so after a restart the stored count already covers 5.
            long id = ++_userid;
            update();
            return id;
        }

        long createNewGroupID() throws RealmException
        {
            long id = ++_groupid;
            update();
            return id;
        }

        /**
         * Rewrites the whole counter file on every call, since FileOutputStream truncates it. The
         * result is an admin root with a version attribute and group and user children carrying
         * count attributes, which is exactly what start reads back.
         */
        void update() throws RealmException
        {
            OutputStream os = null;
            try
            {
                os = new BufferedOutputStream( new FileOutputStream( _filename));

                Element rootElem = new Element("admin");
                Document doc = new Document( rootElem);

                rootElem.setAttribute( "version", Integer.toString( _version));

                Element groupElem = new Element("group");
                rootElem.addContent( groupElem);
                groupElem.setAttribute( "count", Long.toString( _groupid));

                Element userElem = new Element("user");
                rootElem.addContent( userElem);
                userElem.setAttribute( "count", Long.toString( _userid));

                // Two-space indent, CRLF line ends and a UTF-8 declaration; the group and user
                // writers below use the same settings.
                Format format = Format.getRawFormat();
                format.setIndent( "  ");
                format.setLineSeparator( "\r\n");
                format.setEncoding( "utf-8");
                XMLOutputter outputter = new XMLOutputter( format);
                outputter.output( doc, os);
            }
            catch ( IOException e)
            {
                throw new RealmException( e);
            }
            finally
            {
                // A failure while closing the stream is swallowed, so only errors during output
                // reach the caller.
                try
                {
                    if ( os != null)
                        os.close();
                }
                catch ( IOException e)
                {
                }
            }
        }

        /**
         * Keeps groups in a map from name to GroupWrapper and mirrors that map in the group table
         * file, rewriting the file after each structural change.
         */
        class GroupManager
        {
            private String _filename;
            private Map<String,GroupWrapper> _map;

            GroupManager( String filename)
            {
                _map = new HashMap<>();
                _filename = filename;
            }

            /**
             * Parses the group table. A group element without an id or name attribute is skipped,
             * and a later element whose name is already in the map is skipped too, so the first
             * one wins. A bad ID number or a decoding failure aborts the whole load with a
             * RealmException.
             */
            void start() throws RealmException
            {
                Document doc = null;
                try
                {
                	SAXBuilder builder = new SAXBuilder( new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser") );
                    builder.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true);
                    doc = builder.build( new File( _filename));
                }
                catch ( Exception e)
                {
                    throw new RealmException( e);
                }
                if ( doc != null)
                {
                    Element rootElem = doc.getRootElement();

                    List<Element> grouplist = rootElem.getChildren( "group");
                    if ( grouplist != null && grouplist.size()>0)
                    {
                        Iterator<Element> it = grouplist.iterator();
                        while ( it.hasNext())
                        {
                            try
                            {
                                Element groupElem = it.next();
                                String s = groupElem.getAttributeValue( "id");
                                if ( s==null)
                                    continue;
                                long id = Long.parseLong( s);
                                String groupname = groupElem.getAttributeValue( "name");
                                if ( groupname==null || _map.containsKey( groupname))
                                    continue;
                                // The user file path is built from the stored ID, so ID 7 with
                                // prefix "x" maps to the directory plus "xU7".
                                GroupWrapper gw = new GroupWrapper( id, groupname, _dir.concat( createUserTablename( id)));
                                _map.put( groupname, gw);
                                // Roles and attributes are added to the Group held by the wrapper
                                // that was just put into the map.
                                Group group = gw.getValue();
            
                                List<Element> rolelist = groupElem.getChildren( "role");
                                if ( rolelist!=null && rolelist.size()>0)
                                {
                                    Iterator<Element> rit = rolelist.iterator();
                                    while ( rit.hasNext())
                                    {
                                        Element roleElem = rit.next();
                                        String rolename = roleElem.getAttributeValue( "name");
                                        if ( rolename == null)
                                            continue;
                                        group.addRole( decodeString( rolename));
                                    }
                                }
            
                                List<Element> attrlist = groupElem.getChildren( "attr");
                                if ( attrlist != null && attrlist.size()>0)
                                {
                                    Iterator<Element> ait = attrlist.iterator();
                                    while ( ait.hasNext())
                                    {
                                        Element attrElem = ait.next();
                                        String attrname = attrElem.getAttributeValue( "name");
                                        String objstr = attrElem.getText();
                                        if ( attrname != null && objstr != null)
                                            group.setAttribute( attrname, decodeObject( objstr));
                                    }
                                }
                            }
                            catch ( Exception e)
                            {
                                throw new RealmException( e);
                            }
                        }
                    }

                    // Only after every group is in the map is each group's user file loaded. A
                    // missing or malformed user file throws here, and that exception reaches
                    // FileRealm.start, which then calls initdb.
                    Iterator<Map.Entry<String,GroupWrapper>> it = _map.entrySet().iterator();
                    while ( it.hasNext())
                    {
                        GroupWrapper gw = it.next().getValue();
                        gw.getManager().start();
                    }
                }
                else
                    throw new RealmException();
            }

            /**
             * Empties the map and writes an empty groupList; the groups' user files stay where
             * they are.
             */
            void init() throws RealmException
            {
                _map.clear();
                update();
            }

            boolean exist( String groupname)
            {
                return _map.containsKey( groupname);
            }

            /**
             * The duplicate check runs first, so a clash consumes no ID. The new ID is persisted
             * in the counter file before the group table is rewritten, and no user file is written
             * at this point.
             */
            Group create( String groupname) throws AlreadyExistGroupException, RealmException
            {
                if ( exist( groupname))
                    throw new AlreadyExistGroupException( groupname);
                long id = createNewGroupID();
                GroupWrapper gw = new GroupWrapper( id, groupname, _dir.concat( createUserTablename( id)));
                _map.put( groupname, gw);
                update();
                return gw.getValue();
            }

            GroupWrapper get( String groupname) throws GroupNotFoundException
            {
                if ( !exist( groupname))
                    throw new GroupNotFoundException( groupname);
                return _map.get( groupname);
            }

            /**
             * The map entry and the group table are updated before the user file is deleted. If
             * that file is absent, delete returns false, and the result is not examined.
             */
            void remove( String groupname) throws GroupNotFoundException, RealmException
            {
                if ( !exist( groupname))
                    throw new GroupNotFoundException( groupname);
                GroupWrapper gw = _map.remove( groupname);
                update();
        
                String filename = gw.getManager().getFilename();
                File file = new File( filename);
                file.delete();
            }

            /**
             * Makes two passes, one to count and one to fill, so the array has exactly the right
             * size; the names come in HashMap key order.
             */
            String[] list( String groupname) throws RealmException
            {
                int num = 0;
                Iterator<String> it = _map.keySet().iterator();
                while ( it.hasNext())
                {
                    if ( Group.isChildGroup( groupname, it.next()))
                        ++num;
                }

                String[] buff = new String[num];
                if ( num > 0)
                {
                    it = _map.keySet().iterator();
                    int pos = 0;
                    while ( it.hasNext())
                    {
                        String name = it.next();
                        if ( Group.isChildGroup( groupname, name))
                            buff[pos++] = name;
                    }
                }
                return buff;
            }

            /**
             * Rebuilds the whole group table from the map. Each group is written with its ID, its
             * canonical name, role names through encodeString and attribute values as text through
             * encodeObject. Any exception, including one from encoding, is wrapped in a
             * RealmException.
             */
            void update() throws RealmException
            {
                OutputStream os = null;
                try
                {
                    os = new BufferedOutputStream( new FileOutputStream( _filename));
        
                    Element rootElem = new Element("groupList");
                    Document doc = new Document( rootElem);

        
                    Iterator<Map.Entry<String,GroupWrapper>> it = _map.entrySet().iterator();
                    while ( it.hasNext())
                    {
                        Group group = it.next().getValue().getValue();
                        Element groupElem = new Element("group");
                        rootElem.addContent( groupElem);
                        groupElem.setAttribute( "id", Long.toString( group.getID()));
                        // The name attribute written here is what start later uses as the map key
                        // when it reloads the table.
                        groupElem.setAttribute( "name", group.getCanonicalName());

                        IRole[] roles = group.getRoles();
                        if ( roles != null)
                        {
                            for ( int i=0; i<roles.length; ++i)
                            {
                                Element roleElem = new Element("role");
                                groupElem.addContent( roleElem);
                                roleElem.setAttribute( "name", encodeString( roles[i].getRolename()));
                            }
                        }

                        Map<String,Object> attribute = group.getAttributes();
                        if ( attribute != null)
                        {
                            Iterator<Map.Entry<String,Object>> ait = attribute.entrySet().iterator();
                            while ( ait.hasNext())
                            {
                                Map.Entry<String,Object> entry = ait.next();
                                Element attrElem = new Element("attr");
                                groupElem.addContent( attrElem);
                                attrElem.setAttribute( "name", entry.getKey());
                                attrElem.setText( encodeObject( entry.getValue()));
                            }
                        }
                    }

                    Format format = Format.getRawFormat();
                    format.setIndent( "  ");
                    format.setLineSeparator( "\r\n");
                    format.setEncoding( "utf-8");
                    XMLOutputter outputter = new XMLOutputter( format);
                    outputter.output( doc, os);
                }
                catch ( Exception e)
                {
                    throw new RealmException( e);
                }
                finally
                {
                    try
                    {
                        if ( os != null)
                            os.close();
                    }
                    catch ( IOException e)
                    {
                    }
                }
            }

            /**
             * Pairs one Group with the UserManager for its user file; the constructor builds both
             * from the same ID and name.
             */
            class GroupWrapper
            {
                private Group _group;
                private UserManager _uman;

                GroupWrapper( long id, String groupname, String filename)
                {
                    _group = new Group( id, groupname);
                    _uman = new UserManager( filename);
                }

                UserManager getManager()
                {
                    return _uman;
                }

                Group getValue()
                {
                    return _group;
                }

                /**
                 * Holds one group's users keyed by name, along with the file they are stored in.
                 * As an inner class of GroupWrapper, it builds each loaded User with the enclosing
                 * _group.
                 */
                class UserManager
                {
                    private String _filename;
                    private Map<String,User> _map;

                    UserManager( String filename)
                    {
                        _map = new HashMap<>();
                        _filename = filename;
                    }

                    /**
                     * Parses this group's user file; a user element missing any of id, name or
                     * password is skipped. Unlike groups, a repeated name replaces the earlier
                     * entry in the map. Every step runs inside the try block, so any failure,
                     * including a missing file, becomes a RealmException.
                     */
                    void start() throws RealmException
                    {
                        Document doc = null;
                        try
                        {
                        	SAXBuilder builder = new SAXBuilder( new XMLReaderSAX2Factory(false, "org.apache.xerces.parsers.SAXParser") );
                            builder.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true);
                            doc = builder.build( new File( _filename));

                            if ( doc == null)
                                throw new RealmException();

                            Element rootElem = doc.getRootElement();
        
                            List<Element> userlist = rootElem.getChildren( "user");
                            if ( userlist != null && userlist.size()>0)
                            {
                                Iterator<Element> it = userlist.iterator();
                                while ( it.hasNext())
                                {
                                    Element userElem = it.next();
                                    String s = userElem.getAttributeValue( "id");
                                    if ( s==null)
                                        continue;
                                    long id = Long.parseLong( s);
        
                                    String username = userElem.getAttributeValue( "name");
                                    if ( username==null)
                                        continue;
        
                                    String password = userElem.getAttributeValue( "password");
                                    if ( password==null)
                                        continue;
        
                                    // The stored password text is wrapped in a new Password, and
                                    // update writes getPassword() back, so the same string makes
                                    // the round trip.
                                    User user = new User( id, _group, username, new Password( password));
                                    _map.put( username, user);
        
                                    List<Element> rolelist = userElem.getChildren( "role");
                                    if ( rolelist!=null && rolelist.size()>0)
                                    {
                                        Iterator<Element> rit = rolelist.iterator();
                                        while ( rit.hasNext())
                                        {
                                            Element roleElem = rit.next();
                                            String rolename = roleElem.getAttributeValue( "name");
                                            if ( rolename == null)
                                                continue;
                                            user.addRole( decodeString( rolename));
                                        }
                                    }
        
                                    List<Element> attrlist = userElem.getChildren( "attr");
                                    if ( attrlist != null && attrlist.size()>0)
                                    {
                                        Iterator<Element> ait = attrlist.iterator();
                                        while ( ait.hasNext())
                                        {
                                            Element attrElem = ait.next();
                                            String attrname = attrElem.getAttributeValue( "name");
                                            String objstr = attrElem.getText();
                                            if ( attrname != null && objstr != null)
                                                user.setAttribute( attrname, decodeObject( objstr));
                                        }
                                    }
                                }
                            }
                        }
                        catch ( Exception e)
                        {
                            throw new RealmException( e);
                        }
                    }

                    /**
                     * Empties the map and writes an empty userList to this group's file.
                     */
                    void init() throws RealmException
                    {
                        _map.clear();
                        update();
                    }

                    boolean exist( String username)
                    {
                        return _map.containsKey( username);
                    }

                    /**
                     * The existence check comes before ID allocation, so a clash uses no ID. The
                     * ID comes from the realm-wide counter and is saved before the user is stored.
                     */
                    User create( String username, Password password) throws AlreadyExistUserException, RealmException
                    {
                        if ( exist( username))
                            throw new AlreadyExistUserException( username);
                        User user = new User( createNewUserID(), _group, username, password);
                        put( user);
                        return user;
                    }

                    /**
                     * The key is the user's current name, so an existing entry with that name is
                     * replaced; both create and changeUsername store users through this method,
                     * and it then rewrites the file.
                     */
                    void put( User user)
                    {
                        _map.put( user.getName(), user);
                        update();
                    }

                    User get( String username) throws UserNotFoundException
                    {
                        if ( !exist( username))
                            throw new UserNotFoundException( username);
                        return _map.get( username);
                    }

                    void remove( String username) throws UserNotFoundException, RealmException
                    {
                        if ( !exist( username))
                            throw new UserNotFoundException( username);
                        _map.remove( username);
                        update();
                    }

                    String[] list() throws RealmException
                    {
                        // The array size and the loop count both come from the map size, so every
                        // name is copied once, in HashMap order.
                        String[] buff = new String[_map.size()];
                        Iterator<String> it = _map.keySet().iterator();
                        for ( int i=0; i<_map.size(); ++i)
                            buff[i] = it.next();
                        return buff;
                    }

                    /**
                     * Rewrites this group's whole user file. Each user element carries the ID,
                     * name and password text, plus role and attr children encoded the same way as
                     * for groups.
                     */
                    void update() throws RealmException
                    {
                        OutputStream os = null;
                        try
                        {
                            os = new BufferedOutputStream( new FileOutputStream( _filename));
        
                            Element rootElem = new Element("userList");
                            Document doc = new Document( rootElem);
        
                            Iterator<Map.Entry<String,User>> it = _map.entrySet().iterator();
                            while ( it.hasNext())
                            {
                                User user = it.next().getValue();
                                Element userElem = new Element("user");
                                rootElem.addContent( userElem);
                                userElem.setAttribute( "id", Long.toString( user.getID()));
                                userElem.setAttribute( "name", user.getName());
                                userElem.setAttribute( "password", user.getPassword().getPassword());

                                IRole[] roles = user.getRoles();
                                if ( roles != null)
                                {
                                    for ( int i=0; i<roles.length; ++i)
                                    {
                                        Element roleElem = new Element("role");
                                        userElem.addContent( roleElem);
                                        roleElem.setAttribute( "name", encodeString( roles[i].getRolename()));
                                    }
                                }

                                Map<String,Object> attribute = user.getAttributes();
                                if ( attribute != null)
                                {
                                    Iterator<Map.Entry<String,Object>> ait = attribute.entrySet().iterator();
                                    while ( ait.hasNext())
                                    {
                                        Map.Entry<String,Object> entry = ait.next();
                                        Element attrElem = new Element("attr");
                                        userElem.addContent( attrElem);
                                        attrElem.setAttribute( "name", entry.getKey());
                                        attrElem.setText( encodeObject( entry.getValue()));
                                    }
                                }
                            }
        
                            Format format = Format.getRawFormat();
                            format.setIndent( "  ");
                            format.setLineSeparator( "\r\n");
                            format.setEncoding( "utf-8");
                            XMLOutputter outputter = new XMLOutputter( format);
                            outputter.output( doc, os);
                        }
                        catch ( Exception e)
                        {
                            throw new RealmException( e);
                        }
                        finally
                        {
                            try
                            {
                                if ( os != null)
                                    os.close();
                            }
                            catch ( IOException e)
                            {
                            }
                        }
                    }

                    /**
                     * GroupManager.remove uses this path to delete the file when its group is
                     * removed.
                     */
                    String getFilename()
                    {
                        return _filename;
                    }
                }
            }
        }
    }
}
