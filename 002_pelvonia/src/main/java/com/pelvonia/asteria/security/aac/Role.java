/*
 * A named role whose name handling comes from BasicRole; this class adds only a serialization id
 * and a toString such as Role{name="admin"}.
 */
package com.pelvonia.asteria.security.aac;

/*************************************************
 * <ja>このロールを表す基本クラスです。</ja>
 * <en>This is the basic class which represents this role. </en>
 *************************************************/
public class Role extends BasicRole{
    private static final long serialVersionUID = 4831067809550723506L;
    
    public Role(String name){
        super(name);
    }
    
    public String toString(){
        StringBuilder buff = new StringBuilder(64);
        buff.append("Role{name=\"").append(getRolename()).append("\"}");

        return buff.toString();
    }
}
