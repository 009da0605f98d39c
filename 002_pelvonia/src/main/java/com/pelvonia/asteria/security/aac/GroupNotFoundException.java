package com.pelvonia.asteria.security.aac;

/*************************************************
 * <ja>指定されたグループが存在しない場合に発生する例外です。</ja>
 * <en>This exception renders when the specified group does not exist in the Realm. </en>
 *************************************************/
public class GroupNotFoundException extends ASecurityException{
    private static final long serialVersionUID = -7934567704620153629L;

    private String _groupname;
    
    /*************************************************
     *<ja>グループ名を指定したコンストラクター</ja>
     *<en>Constructor to specify the Group name</en>
     *@param groupname    グループ名   
     *                    <ja>グループ名</ja>
     *                    <en>Group name</en>
     *************************************************/
    public GroupNotFoundException(String groupname){
        super("Group not found: " + groupname);
        
        _groupname = groupname;
    }
    
    /*************************************************
     *<ja>見つからなかったGroup名を返します。</ja>
     *<en>This method returns the not found group name.</en>
     * @return                    <ja>GroupName</ja>
     *                            <en>Group name</en>
     *************************************************/
    public String getGroupname(){
        return _groupname;
    }
    
    public String toString(){
        StringBuilder buff = new StringBuilder(64);
        buff.append("GroupNotFoundException{name=\"").append(_groupname).append("\"}");

        return buff.toString();
    }
}
