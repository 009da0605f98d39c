package com.pelvonia.asteria.security.aac;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*************************************************
 * <ja>AAC つのグループを表すクラスです。</ja>
 * <en>This class represents one Group. </en>
 *************************************************/
public class Group implements Principal, Cloneable, Serializable {
    private static final long serialVersionUID = 5633765480928239204L;

    private long _id;
    private String _smallname;
    private String _groupname;
    private IRole[] _roles;
    private Map<String, Object> _attribute = null;

    Group(long id, String groupname){
        _id = id;
        _groupname = groupname;

        if (groupname.length() == 1){
            _smallname = "";
        }else{
            int lindex = groupname.lastIndexOf('/');
            _smallname = groupname.substring(lindex + 1);
        }
    }
    
    /****************************************************
     *<ja>グループのIDを返します。</ja>
     *<en>This method returns the ID of this group.</en>
     * @return         <ja>グループのID</ja>
     *                 <en>ID of this group</en>
     ****************************************************/
    public long getID(){
        return _id;
    }

    /****************************************************
     *<ja>グループの名前を返します。</ja>
     *<en>return the short name of this group.</en>
     * @return         <ja>グループの名前</ja>
     *                 <en>Name of this group</en>
     ****************************************************/
    // java.security.Principal
    public String getName(){
        return _smallname;
    }

    public String getCanonicalName(){
        return _groupname;
    }

    /*************************************************
    *<ja>指定された属性名と一致する属性が存在するかをチェックします。</ja>
    *<en>Return true if this group has the attribute of the specified
    *name.</en>
    *@param key  
    *           <ja>属性の名前</ja>
    *           <en>Name of the attribute</en>
    *************************************************/
    public boolean existAttribute(String key){
        return _attribute==null?false:_attribute.containsKey(key);
    }

    /*************************************************
    *<ja>指定された属性名の属性値を取得します。</ja>
    *<en>Return the attribute value of the specified name.</en>
    *@param key  
    *           <ja>属性の名前</ja>
    *           <en>Name of the attribute</en>
    *************************************************/
    public Object getAttribute(String key){
        if (key==null || _attribute==null){
            return null;
        }else{
            return _attribute.get(key);
        }
    }
    
    /*************************************************
    *<ja>属性の一覧を取得します。</ja>
    *<en>Return the list of attribute of this group</en>
    *************************************************/
    public String[] getAttributesString(){
        if (_attribute == null){
            return new String[0];
        }else{
            String[] rno = new String[_attribute.size()];
            Iterator<String> it = _attribute.keySet().iterator();
            for(int i=0; i<_attribute.size(); i++){
                rno[i] = it.next();
            }

            return rno;
        }
    }

    /*************************************************
    *<ja>指定されたロールを持つかチェックします。</ja>
    *<en>Return true, if this group has the specified role.</en>
    *@param rolename  
    *           <ja>チェックするロール名</ja>
    *           <en>Role name to Check</en>
    *************************************************/
    public boolean hasRole(String rolename){
        if (rolename == null || _roles == null){
            return false;
        }

        for(int i=0; i<_roles.length; i++){
            if (_roles[i].hasRole(rolename)){
                return true;
            }
        }

        return false;
    }

    /*************************************************
    *<ja>所持しているすべてのロールを取得します。</ja>
    *<en>Return all roles this group has</en>
    *************************************************/
    public String[] getRolesString(){
        if (_roles == null){
            return new String[0];
        }else{
            String[] rno = new String[_roles.length];
            for(int i=0; i<_roles.length; i++){
                rno[i] = _roles[i].getRolename();
            }

            return rno;
        }
    }
    
    /*************************************************
    * @param o         
    *                          <ja>比較するグループ</ja>
    *                          <en>Group to compare</en>
    * @return                   <ja>比較結果</ja>
    *                          <en>Cpmparison Result</en>
    *************************************************/
    public boolean equals(Object o){
        if (o instanceof Group){
            Group g = (Group)o;
            return g._groupname.equals(_groupname);
        }else 
            return false;
    }

    /*************************************************
    * @return                   <ja>ハッシュ値</ja>
    *                          <en>Hash Value</en>
    *************************************************/
    public int hashCode(){
        return _groupname.hashCode();
    }
    
    public String toString(){
        StringBuilder buff = new StringBuilder(128);
        buff.append("Group{id=").append(_id).append(", name=\"");
        buff.append(_groupname).append("\"}");
        
        return buff.toString();
    }

    public Object clone(){
        try{
            Group group = (Group)super.clone();
            group._id = _id;
            group._smallname = _smallname;
            group._groupname = _groupname;
            group._roles = _roles;
            group._attribute = _attribute;

            return group;
        }catch (CloneNotSupportedException e){
            throw new InternalError(e.toString());
        }
    }

    //////////////////////////////////////////////////
    // for package
    void setAttribute(String key, Object o){
        if (_attribute == null){
            _attribute = new HashMap<String, Object>();
        }

        _attribute.put(key, o);
    }

    void removeAttribute(String key){
        if (_attribute != null && key != null){
            _attribute.remove(key);
        }
    }

    void setAttributes(Map<String, Object> m){
        _attribute = m;
    }

    Map<String, Object> getAttributes(){
        return _attribute;
    }

    IRole[] getRoles(){
        return _roles;
    }

    /*************************************************
    *<ja>ロールを追加します。</ja>
    *<en>Add role to this group</en>
    *@param rolename  
    *           <ja>ロール名</ja>
    *           <en>Role name</en>
    *************************************************/
    void addRole(String rolename){
        if (!existRole(rolename)){
            IRole[] newroles = new IRole[_roles==null?1:_roles.length+1];
            if (_roles != null){
                System.arraycopy(_roles, 0, newroles, 0, _roles.length);
                newroles[_roles.length] = new Role(rolename);
            }else{
                newroles[0] = new Role(rolename);
            }
            _roles = newroles;
        }
    }

    void removeRole(String rolename){
        if (_roles != null && existRole(rolename)){
            if (_roles.length == 1){
                _roles = null;
            }else{
                IRole[] newroles = new IRole[_roles.length-1];
                int j = 0;
                for(int i=0; i<_roles.length; i++){
                    if (!_roles[i].getRolename().equals(rolename)){
                        newroles[j++] = _roles[i];
                    }
                }
                _roles = newroles;
            }
        }
    }

    boolean existRole(String rolename){
        if (_roles != null){
            for(int i=0; i<_roles.length; i++){
                if (_roles[i].getRolename().equals(rolename)){
                    return true;
                }
            }
        }
        return false;
    }

    void setRoles(IRole[] rolename){
        this._roles = rolename;
    }

    public static boolean isValidName(String groupname){
        if (groupname == null || groupname.length() == 0){
            return false;
        }

        for(int i=0; i<groupname.length(); i++){
            char c = groupname.charAt(i);
            if (!isAlpha(c) && !isDigit(c) 
                    && c != '_' && c != '-' 
                    && c != '/'){
                return false;
            }
        }

        return true;
    }

    private static boolean isAlpha(char c){                                                
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');                                      
    }                                                                                               
                                                                                                    
    private static boolean isDigit(char c){                                                
        return c >= '0' && c <= '9';                                      
    }

    public static String getRoleString(String groupname){
        if (groupname.equals("/")){
            return "asteria";
        }else{
            int len = "asteria".length() + groupname.length();
            StringBuilder buff = new StringBuilder(len).append("asteria").append(groupname);
            for(int i="asteria".length(); i<len; i++){
                if (buff.charAt(i) == '/'){
                    buff.setCharAt(i, '.');
                }
            }
            return buff.toString();
        }
    }

    /*************************************************
    *<ja>グループ名を入力し、必要な場合に修正します。
    *@param groupname
    *       チェックを行うグループ名
    *@return グループ名が有効な場合は、そのグループ名、無効な場合は正規のグループ名</ja>
    *<en>Give a valid group name when groupname is valid.
    *@param groupname
    *       Name of the group to check
    *@return Name of the group to check</en>
    *************************************************/
    public static String getValidName(String groupname){
        if (groupname == null || groupname.length() == 0){
            return "/";
        }

        if (groupname.equals("/")){
            return groupname;
        }

        if (groupname.charAt(0) == '/'){
            if (groupname.charAt(groupname.length()-1) != '/'){
                return groupname;
            }else{
                return groupname.substring(0, groupname.length()-1);
            }
        }else{
            if (groupname.charAt(groupname.length()-1) != '/'){
                StringBuilder buff = new StringBuilder(groupname.length()+1);
                buff.append('/').append(groupname);
                return buff.toString();
            }else{
                StringBuilder buff = new StringBuilder(groupname.length());
                buff.append('/').append(groupname.substring(0, groupname.length()-1));
                return buff.toString();
            }
        }
    }

    /*************************************************
    *<ja>指定したグループが、なのかをチェックします。
    *@param parentgroupname 親グループ名
    *@param groupname チェックを行う子グループ名
    *@return 子グループの場合true, 違う場合false</ja>
    *<en>Check whether specifies the group is a subgroup
    *@param parentgroupname the name of the parent group
    *@param groupname the name of the subgroup to Check
    *@return true if subgroup, false otherwise</en>
    *************************************************/
    public static boolean isChildGroup(String parentgroupname, String groupname){
        //  /g1, /g1/g2
        if (groupname.startsWith(parentgroupname) 
                && parentgroupname.length() != groupname.length()){
            if (parentgroupname.length() == 1){
                if (groupname.indexOf('/', 1) < 0){
                    return true;
                }else{
                    return false;
                }
            }else{
                if (groupname.charAt(parentgroupname.length()) != '/'){
                    return false;
                }else{
                    if (groupname.indexOf('/', parentgroupname.length()+1) < 0){
                        return true;
                    }else{
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /*************************************************
    *<ja>指定したグループの親グループの名前を探します。
    *@param groupname 親グループ名のチェックを行う子グループ名
    *@return ルートグループの場合は、"/"、その他の場合は親グループ名</ja>
    *<en>Return the parent group of the specified group name.
    *@param groupname name of the group to check
    *@return urn "/" if root group, return the parent group name for other case.</en>
    *************************************************/
    public static String getParentGroup(String groupname){
        int lindex = groupname.lastIndexOf('/');
        if (lindex > 1){
            return groupname.substring(0, lindex);
        }else{
            return "/";
        }
    }
}
