/*
 * Plain bean for the details of one application. The test expects deployable to read "true" once a
 * deployment of the application exists.
 */
package net.obvirix.client.dto;

public class ApplicationDetailsDto {

	private String name;
	private String deployable;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDeployable() {
		return deployable;
	}
	public void setDeployable(String deployable) {
		this.deployable = deployable;
	}

}
