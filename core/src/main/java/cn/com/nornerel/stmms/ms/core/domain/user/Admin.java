/*
 * An administrator user that only passes its login name and password up to AbstractUser.
 */
package cn.com.nornerel.stmms.ms.core.domain.user;

public class Admin extends AbstractUser{
	
	private static final long serialVersionUID = -4356270039601608579L;

	public Admin (String loginName, String password){
		super(loginName, password);
	}

}
