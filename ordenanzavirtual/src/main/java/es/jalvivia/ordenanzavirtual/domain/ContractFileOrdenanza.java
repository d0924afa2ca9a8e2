package es.jalvivia.ordenanzavirtual.domain;

import es.jalvivia.gestionaclient.domain.ContractFile;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Domain class to manage profile added to the contract
 */
public class ContractFileOrdenanza {
	private ContractFile file;
	/**
	 * Starts unselected, and the same property instance is kept for the object's life, so table
	 * bindings to it stay valid across setSelect calls.
	 */
	private BooleanProperty select = new SimpleBooleanProperty(false);

	/**
	 * Get the boolean property
	 * @return
	 */
	public BooleanProperty selectProperty() {
		return this.select;
	}

	/**
	 * Get the contract Profile
	 * @return
	 */
	public ContractFile getFile() {
		return file;
	}

	/**
	 * Set the contract Profile
	 * @param file
	 */
	public void setFile(ContractFile file) {
		this.file = file;
	}

	/**
	 * Get if the profile is selected
	 * @return
	 */
	public BooleanProperty getSelect() {
		return select;
	}

	/**
	 * Set if the profile is selected
	 * @param selected
	 */
	public void setSelect(boolean selected) {
		this.select.set(selected);
	}

}
