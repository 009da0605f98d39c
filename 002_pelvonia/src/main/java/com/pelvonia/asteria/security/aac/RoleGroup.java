package com.pelvonia.asteria.security.aac;

/*************************************************
 * <ja>複数のロールをまとめて管理するための便利な
 * クラスです。RoleGroupインスタンスはRoleインスタンス
 * やRoleGroupインスタンスを所持することができます。</ja>
 * <en>This is a convenient class to manage multiple roles.
 * RoleGroup-instance can have Role-instance and RoleGroup-instance.</en>
 *************************************************/
public class RoleGroup implements IRole{
    private String _name;
    private IRole[] _roles;

    public RoleGroup(String name){
        _name = name;
    }
    
    /*************************************************
    *<ja>このロールの名前を返します。</ja>
    *<en>Return the name of the role.</en>
    *************************************************/
    public String getRolename(){
        return _name;
    }
    
    /*************************************************
    *<ja>指定されたロールを所持しているかをチェックします。</ja>
    *<en>This method checks whether the role is valid.</en>
    *@param role
    *       <ja>チェックするロール</ja>
    *       <en>Role to Check</en>
    *************************************************/
    public boolean hasRole(Role role){
        return hasRole(role.getRolename());
    }
    
    /*************************************************
    *<ja>指定されたロールを所持しているかをチェックします。</ja>
    *<en>This method checks whether the role is valid.</en>
    *@param child_role
    *       <ja>チェックするロール</ja>
    *       <en>Role to Check</en>
    *************************************************/
    public boolean hasRole(String child_role){
        if (_roles == null){
            return false;
        }else{
            for(int i=0; i<_roles.length; i++){
                if (_roles[i].hasRole(child_role)){
                    return true;
                }
            }
            return false;
        }
    }
    
    void setRoles(IRole[] roles){
        _roles = roles;
    }

    IRole[] getRoles(){
        return _roles;
    }

    public String toString(){
        StringBuilder buff = new StringBuilder(128);
        buff.append("RoleGroup{");
        if (_roles == null){
            buff.append("null");
        }else{
            for(int i=0; i<_roles.length; i++){
                if (i != 0){
                    buff.append(", ");
                }
                buff.append(_roles[i].toString());
            }
        }
        buff.append('}');

        return buff.toString();
    }
}
