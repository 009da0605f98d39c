package com.pelvonia.asteria.security.aac;

interface IRole{
    /*************************************************
    *<ja>指定されたロールを所持しているかをチェックします。</ja>
    *<en>This method checks whether the role is valid.</en>
    *@param role
    *       <ja>チェックするロール</ja>
    *       <en>Role to Check</en>
    *************************************************/
    boolean hasRole(Role role);
    
    /*************************************************
    *<ja>指定されたロールを所持しているかをチェックします。</ja>
    *<en>This method checks whether the role is valid.</en>
    *@param child_role
    *       <ja>チェックするロール</ja>
    *       <en>Role to Check</en>
    *************************************************/
    boolean hasRole(String child_role);
    
    /*************************************************
    *<ja>このロールの名前を返します。</ja>
    *<en>Return the name of the role.</en>
    *************************************************/
    String getRolename();
}
