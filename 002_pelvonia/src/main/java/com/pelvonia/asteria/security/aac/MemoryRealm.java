/*
 * Keeps all realm data in nested in-memory maps: a group name maps to a wrapper holding one Group
 * and a map from username to User. Each realm method resolves the group by name, then the user
 * inside it, and then reads or changes the stored object in place. Counters for new user and group
 * ids, and a version number, live in one shared manager. start must run before use: it resets
 * every map and counter and then seeds the root group "/" through RealmHelper. Nothing is written
 * outside the running process.
 */
package com.pelvonia.asteria.security.aac;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/****************************************************
 * <ja>
 *  Realmの実装クラスです。このクラスは永続しません。
 *  
 *  MemoryRealmは開発用のRealmです。
 * </ja>
 * <en>
 *  The class is the implementation class of the realm.
 *  Contents of the Realm is doesn't save.
 *  MemoryRealm is Realm for development.
 * </en>
 *****************************************************/
public class MemoryRealm extends IRealm{
    /**
     * Single owner of all realm state; every method below reaches groups and users through it.
     */
    private GeneralManager _man = new GeneralManager();

    /**
     * Clears all groups and users, resets both id counters to 0 and the version to 13, then
     * re-creates the root group. The order matters: RealmHelper.init calls createGroup("/") on
     * this realm, which would fail with AlreadyExistGroupException if the map still held "/".
     */
    void initdb() throws RealmException{
        _man.init();
        RealmHelper.init(this);
    }
    
    /**
     * Runs start on each existing group's user manager and only then calls initdb, so any groups
     * or users held before start are discarded; returns false.
     */
    boolean start() throws RealmException{
        _man.start();
        initdb();
        return false;
    }
    
    boolean stop() throws RealmException{
        return false;
    }

    int getVersion(){
        return _man.getVersion();
    }

    void setVersion(int version){
        _man.setVersion(version);
    }

    boolean existUser(String groupname, String username) throws RealmException{
        return _man.getUserManager(groupname).exist(username);
    }

    /**
     * Fails with GroupNotFoundException before the user is looked at, then with
     * UserNotFoundException. It hands back the result of clone() on the stored user rather than
     * the map's own reference.
     */
    User getUser(String groupname, String username)
        throws GroupNotFoundException, UserNotFoundException, RealmException{
        return (User)_man.getUserManager(groupname).get(username).clone();
    }

    /**
     * create gives the user the next realm-wide id and stores it under its name.
     * RealmHelper.initUser then gets that stored instance, and the return value comes from a
     * second lookup followed by clone().
     */
    User createUser(String groupname, String username, Password password)
        throws GroupNotFoundException, AlreadyExistUserException, RealmException{
        User user = _man.getUserManager(groupname).create(username, password);
        RealmHelper.initUser(this, groupname, username, user);
        return (User)_man.getUserManager(groupname).get(username).clone();
    }

    void removeUser(String groupname, String username) 
        throws GroupNotFoundException, UserNotFoundException, RealmException{

        _man.getUserManager(groupname).remove(username);
    }

    /**
     * The new name is checked before the old entry is touched, so renaming a user to its current
     * name fails with AlreadyExistUserException. Fetching the old user before remove means a
     * missing user throws with nothing changed.
     */
    void changeUsername(String groupname, 
            String username, 
            String newusername) 
            throws GroupNotFoundException, 
                UserNotFoundException, 
                AlreadyExistUserException, 
                RealmException{
        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);

        if (uman.exist(newusername)){
            throw new AlreadyExistUserException(newusername);
        }else{
            User user = uman.get(username);
            uman.remove(username);
            // setName must come before put, because put keys the map by user.getName(); in the
            // other order the user would be stored under the old name again.
            user.setName(newusername);
            uman.put(user);
        }
    }

    /**
     * This method and the user methods after it change the User held in the map directly, so later
     * getUser calls see the change.
     */
    void changePassword(String groupname, 
            String username, 
            Password newpassword) throws GroupNotFoundException, 
                UserNotFoundException, 
                RealmException{

        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);
        User user = uman.get(username);
        user.setPassword(newpassword);
    }

    void setAttribute(String groupname, 
            String username, 
            String key, 
            Object attr) throws GroupNotFoundException, 
                UserNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);
        User user = uman.get(username);
        user.setAttribute(key, attr);
    }

    void removeAttribute(String groupname, 
            String username, 
            String key) throws GroupNotFoundException, 
                UserNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);
        User user = uman.get(username);
        user.removeAttribute(key);
    }

    void removeRoleAll(String groupname, String username)
            throws GroupNotFoundException, UserNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);
        User user = uman.get(username);
        user.setRoles(null);
    }

    void removeRole(String groupname, 
            String username, 
            String rolename) throws GroupNotFoundException, UserNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);
        User user = uman.get(username);
        user.removeRole(rolename);
    }

    void addRole(String groupname, 
            String username, 
            String rolename) throws GroupNotFoundException, UserNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager.GroupWrapper.UserManager uman
            = _man.getUserManager(groupname);
        User user = uman.get(username);
        user.addRole(rolename);
    }

    String[] getUserList(String groupname) throws GroupNotFoundException, RealmException{
        return _man.getUserManager(groupname).list();
    }

    boolean existGroup(String groupname) throws RealmException{
        return _man.getGroupManager().exist(groupname);
    }

    /**
     * Returns the stored Group itself, not a clone, so later group attribute and role calls change
     * the same object a caller already holds.
     */
    Group getGroup(String groupname) throws GroupNotFoundException, RealmException{
        return _man.getGroupManager().get(groupname).getValue();
    }

    /**
     * RealmHelper.initGroup then creates user "asu" in the new group, using the given password or
     * the default manager password when it is null.
     */
    Group createGroup(String groupname, Password password) throws AlreadyExistGroupException, RealmException{
        Group group = _man.getGroupManager().create(groupname);
        RealmHelper.initGroup(this, groupname, group, password);
        return _man.getGroupManager().get(groupname).getValue();
    }

    /**
     * Only the exact key is removed: after removing "/g1", a group "/g1/g2" stays in the map. The
     * removed group's users go with its wrapper.
     */
    void removeGroup(String groupname) throws GroupNotFoundException, RealmException{
        _man.getGroupManager().remove(groupname);
    }

    /**
     * Like the other group methods below, fetches the stored Group (GroupNotFoundException if
     * missing) and changes it in place.
     */
    void setGroupAttribute(String groupname, 
            String key, 
            Object attr) throws GroupNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager gman
            = _man.getGroupManager();

        Group group = gman.get(groupname).getValue();
        group.setAttribute(key, attr);
    }

    void removeGroupAttribute(String groupname, 
            String key) throws GroupNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager gman
            = _man.getGroupManager();

        Group group = gman.get(groupname).getValue();
        group.removeAttribute(key);
    }

    void removeGroupRoleAll(String groupname) throws GroupNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager gman
            = _man.getGroupManager();

        Group group = gman.get(groupname).getValue();
        // A null role array is how the group holds no roles: Group.hasRole then returns false and
        // getRolesString returns an empty array.
        group.setRoles(null);
    }

    void removeGroupRole(String groupname, 
            String rolename) throws GroupNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager gman
            = _man.getGroupManager();

        Group group = gman.get(groupname).getValue();
        group.removeRole(rolename);
    }

    void addGroupRole(String groupname, 
            String rolename) throws GroupNotFoundException, RealmException{

        MemoryRealm.GeneralManager.GroupManager gman
            = _man.getGroupManager();

        Group group = gman.get(groupname).getValue();
        group.addRole(rolename);
    }

    /**
     * Returns direct children only: with groups "/", "/g1" and "/g1/g2", "/" gives {"/g1"} and
     * "/g1" gives {"/g1/g2"}.
     */
    String[] getGroupList(String groupname) throws GroupNotFoundException, RealmException{
        return _man.getGroupManager().list(groupname);
    }

    /**
     * An inner class, so the nested managers can call createNewUserID and createNewGroupID. The
     * user counter is shared by all groups, so user ids are unique across the whole realm until
     * init resets it.
     */
    class GeneralManager{
        private long _userid = 0;
        private long _groupid = 0;
        private int _version = 0;
        private GroupManager _gman = new GroupManager();

        int getVersion(){
            return _version;
        }

        void setVersion(int version){
            if (version != _version){
                _version = version;
            }
        }


        void start(){
            _gman.start();
        }

        void init(){
            _userid = 0;
            _groupid = 0;
            _version = 13;

            _gman.init();
        }

        GroupManager getGroupManager(){
            return _gman;
        }

        /**
         * Throws GroupNotFoundException for an unknown group, which is why each user operation
         * fails on the group first.
         */
        GroupManager.GroupWrapper.UserManager getUserManager(String groupname)
            throws GroupNotFoundException{
            return _gman.get(groupname).getManager();
        }

        /**
         * Pre-increment, so after init the first id is 1: the root group made by initdb gets group
         * id 1, and its "asu" user gets user id 1.
         */
        long createNewUserID(){
            return ++_userid;
        }

        long createNewGroupID(){
            return ++_groupid;
        }

        class GroupManager{
            private Map<String, GroupWrapper> _map = new HashMap<String, GroupWrapper>();

            void start(){
                Iterator<Map.Entry<String, GroupWrapper>> it = _map.entrySet().iterator();
                while(it.hasNext()){
                    GroupWrapper gw = it.next().getValue();
                    gw.getManager().start();
                }
            }

            void init(){
                _map.clear();
            }

            boolean exist(String groupname){
                return _map.containsKey(groupname);
            }

            Group create(String groupname) throws AlreadyExistGroupException{
                if (exist(groupname)){
                    throw new AlreadyExistGroupException(groupname);
                }

                // The id is taken only after the duplicate check, so a failed create uses up no
                // group id.
                long id = createNewGroupID();
                GroupWrapper gw = new GroupWrapper(id, groupname);
                _map.put(groupname, gw);

                return gw.getValue();
            }

            GroupWrapper get(String groupname) throws GroupNotFoundException{
                if (!exist(groupname)){
                    throw new GroupNotFoundException(groupname);
                }else{
                    return _map.get(groupname);
                }
            }

            void remove(String groupname) throws GroupNotFoundException{
                if (!exist(groupname)){
                    throw new GroupNotFoundException(groupname);
                }else{
                    _map.remove(groupname);
                }
            }

            /**
             * Walks the key set twice, first counting matches to size the array exactly and then
             * filling it, so no slot stays null. The order follows HashMap iteration.
             */
            String[] list(String groupname) throws RealmException{
                int num = 0;
                String name;
                
                Iterator<String> it = _map.keySet().iterator();
                while(it.hasNext()){
                    if (Group.isChildGroup(groupname, it.next())){
                        num += 1;
                    }
                }

                String[] buff = new String[num];

                if (num > 0){
                    it = _map.keySet().iterator();
                    int pos = 0;
                    while(it.hasNext()){
                        name = it.next();
                        if (Group.isChildGroup(groupname, name)){
                            buff[pos++] = name;
                        }
                    }
                }

                return buff;
            }

            /**
             * Pairs one Group with its own UserManager. As an inner class, its UserManager reaches
             * this wrapper's _group and the outer id counter.
             */
            class GroupWrapper{
                private Group _group;
                private UserManager _uman;

                GroupWrapper(long id, String groupname){
                    _group = new Group(id, groupname);
                    _uman = new UserManager();
                }

                UserManager getManager(){
                    return _uman;
                }

                Group getValue(){
                    return _group;
                }

                class UserManager{
                    private Map<String, User> _map = new HashMap<String, User>();

                    void start(){
                    }

                    void init(){
                        _map.clear();
                    }

                    boolean exist(String username){
                        return _map.containsKey(username);
                    }

                    User create(String username, Password password) throws AlreadyExistUserException{
                        if (exist(username)){
                            throw new AlreadyExistUserException(username);
                        }else{
                            // Each new user is built with the owning wrapper's stored Group
                            // instance.
                            User user = new User(createNewUserID(), _group, username, password);
                            put(user);
                            return user;
                        }
                    }

                    /**
                     * Keys the entry by the user's current name; changeUsername relies on this
                     * after calling setName.
                     */
                    void put(User user){
                        _map.put(user.getName(), user);
                    }

                    User get(String username) throws UserNotFoundException{
                        if (!exist(username)){
                            throw new UserNotFoundException(username);
                        }else{
                            return _map.get(username);
                        }
                    }

                    void remove(String username) throws UserNotFoundException{
                        if (!exist(username)){
                            throw new UserNotFoundException(username);
                        }else{
                            _map.remove(username);
                        }
                    }

                    /**
                     * The array is sized from the map, and its order follows HashMap iteration.
                     */
                    String[] list(){
                        String[] buff = new String[_map.size()];

                        Iterator<String> it = _map.keySet().iterator();
                        for(int i=0; i<_map.size(); i++){
                            buff[i] = it.next();
                        }

                        return buff;
                    }
                }
            }
        }
    }
}
