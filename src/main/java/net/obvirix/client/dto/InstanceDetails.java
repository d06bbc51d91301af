/*
 * Plain bean holding the host name and state text of one instance, filled once for each element of
 * DeploymentDetailsDto's instances list.
 */
package net.obvirix.client.dto;

/**
 * One running instance of a deployment.
 */
public class InstanceDetails {

	private String hostName;
	private String state;

	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}

}
