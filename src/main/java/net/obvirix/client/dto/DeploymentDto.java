/*
 * Plain bean for one row of the deployment list. It links back to its application by both name and
 * id, and keeps state and health as text, such as "RUNNING" and "OK" in the tests.
 */
package net.obvirix.client.dto;

/**
 * One entry of the deployments list.
 */
public class DeploymentDto {

	private long id;
	private String name;
	private String applicationName;
	/**
	 * Holds the same id the application list reports for the deployed application, as
	 * deploysAndListsDeployments checks.
	 */
	private long applicationId;
	private String state;
	private String health;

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
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public long getApplicationId() {
		return applicationId;
	}
	public void setApplicationId(long applicationId) {
		this.applicationId = applicationId;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getHealth() {
		return health;
	}
	public void setHealth(String health) {
		this.health = health;
	}

}
