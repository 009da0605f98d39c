/*
 * Seeds default data into a realm: the root group, and for each group an "asu" user with a role
 * pattern built from the group name.
 */
package com.pelvonia.asteria.security.aac;

class RealmHelper{
    /**
     * Creating "/" already makes user "asu" through initGroup, which is what lets the following
     * addRole find that user. Any checked exception here is rethrown as InternalError.
     */
    static void init(IRealm realm) throws RealmException{
        try{
            realm.createGroup("/", new Password(AACConstants.DEFAULT_MANAGER_PASSWORD));
            realm.addRole("/", "asu", "**.*");
        }catch (AlreadyExistGroupException e){
            throw new InternalError(e.toString());
        }catch (GroupNotFoundException e1){
            throw new InternalError(e1.toString());
        }catch (AlreadyExistUserException e2){
            throw new InternalError(e2.toString());
        }
    }

    static void initGroup(IRealm realm, 
            String groupname, 
            Group group, 
            Password password) throws RealmException{
        try{
            if (password == null){
                password = new Password(AACConstants.DEFAULT_MANAGER_PASSWORD);
            }

            realm.createUser(groupname, "asu", password);
            // For "/g1/g2", getRoleString gives "asteria.g1.g2", so asu gets "asteria.g1.g2.**.*";
            // for "/" it gets "asteria.**.*".
            String role = Group.getRoleString(groupname);
            realm.addRole(groupname, "asu", role + ".**.*");
        }catch (GroupNotFoundException e){
            throw new InternalError(e.toString());
        }catch (AlreadyExistUserException e2){
            throw new InternalError(e2.toString());
        }
    }

    static void initUser(IRealm realm, 
            String groupname, 
            String username, 
            User user) throws RealmException{
    }
}
