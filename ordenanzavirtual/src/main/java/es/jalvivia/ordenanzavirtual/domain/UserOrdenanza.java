package es.jalvivia.ordenanzavirtual.domain;

import es.jalvivia.gestionaclient.domain.Group;
import es.jalvivia.gestionaclient.domain.User;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Domain class to paint users/groups in the add signatories table
 */
public class UserOrdenanza {
	/**
	 * User and group are independent fields; a row may carry either or both.
	 */
	private User user;
	private Group group;
	/**
	 * Starts unselected; the instance is never replaced, so a bound checkbox stays in sync.
	 */
	private BooleanProperty select = new SimpleBooleanProperty(false);

	/**
	 * Get the user 
	 * @return
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Set the user
	 * @param user
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Set if is selected
	 * @param selected
	 */
	public void setSelect(boolean selected) {
		this.select.set(selected);
	}

	/**
	 * Get the boolean property.
	 * @return
	 */
	public BooleanProperty selectProperty() {
		return this.select;
	}

	/**
	 * Get the group
	 * @return
	 */
	public Group getGroup() {
		return group;
	}

	/**
	 * Set the group
	 * @param group
	 */
	public void setGroup(Group group) {
		this.group = group;
	}

}
