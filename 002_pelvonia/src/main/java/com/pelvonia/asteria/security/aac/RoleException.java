package com.pelvonia.asteria.security.aac;

/************************************************
 * <ja>指定ロールの取得に失敗した
 * 場合に発生する例外です。</ja>
 * <en>This exception occurs when an error occurs in the specified
 * role to get.</en>
 ***********************************************/
public class RoleException extends ASecurityException{
    private static final long serialVersionUID = -5383104882329764970L;

    private String _username;
    private String _rolename;

    public RoleException(String rolename){
        super("No role of " + rolename);
        
        _rolename = rolename;
    }
    
    /*************************************************
     * <ja>一致しないロールのユーザ名とロール名を指定するコンストラクター</ja>
     * <en>Constructor whose parameters are a username and a role name which was not coincided</en>
     * @param	username, rolename
     *              <ja>一致しないロールのユーザ名とロール名</ja>
     *              <en>The username and the role name of the role which was not coincided</en>
     * 
     *************************************************/
    public RoleException(String username, String rolename){
        super(username + " does not have the role of " + rolename);
        _username = username;
        _rolename = rolename;
    }

    /*************************************************
     * <ja>一致しないロールのユーザ名を返します。</ja>
     * <en>This method returns not a matching role username. </en>
     * @return
     *         <ja>一致しないロールのユーザ名</ja>
     *         <en>Username which did not match or null</en>
     *************************************************/
    public String getUsername(){
        return _username;
    }

    /*************************************************
     * <ja>一致しないロールのロール名を取得します。</ja>
     * <en>This method gets a role name with the role which was not coincided.</en>
     * @return
     *         <ja>一致しないロールのロール名</ja>
     *         <en>Role name which did not match</en>
     *************************************************/
    public String getRolename(){
        return _rolename;
    }
    
    public String toString(){
        StringBuilder buff = new StringBuilder(128);
        buff.append("RoleException{");
        if (_username != null){
            buff.append("username=\"").append(_username).append("\", ");
        }
        buff.append("role=");
        if (_rolename == null){
            buff.append("null");
        }else{
            buff.append('"').append(_rolename).append('"');
        }
        buff.append('}');
        
        return buff.toString();
    }
}
