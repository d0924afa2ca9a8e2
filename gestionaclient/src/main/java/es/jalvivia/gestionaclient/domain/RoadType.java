package es.jalvivia.gestionaclient.domain;

/**
 * Mutable holder for a road type (street, avenue...) of an address.
 */
public class RoadType {
	
	/**
	 * Unlike the other holders, this one has no links map.
	 */
	private String code;
	private String description;
	
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
}
