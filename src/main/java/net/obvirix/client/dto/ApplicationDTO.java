/*
 * Plain bean with one getter and setter per field, filled from a parsed answer of the application
 * list. The test expects deployed to read "false" until a deployment runs, so it is kept as text
 * rather than a boolean.
 */
package net.obvirix.client.dto;

/**
 * One entry of the uploaded applications list.
 */
public class ApplicationDTO {

	private long id;
	private String name;
	private String deployed;
	private String region;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDeployed() {
		return deployed;
	}
	public void setDeployed(String deployed) {
		this.deployed = deployed;
	}
	public String getRegion() {
		return region;
	}
	public void setRegion(String region) {
		this.region = region;
	}

}
