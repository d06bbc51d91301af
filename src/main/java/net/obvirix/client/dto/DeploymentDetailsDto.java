/*
 * Plain bean for one deployment's details: its name, a state text such as "RUNNING" or "STOPPED",
 * and the list of its instances.
 */
package net.obvirix.client.dto;

import java.util.List;

public class DeploymentDetailsDto {

	private String name;
	private String state;
	/**
	 * Stays null until setInstances is called. An answer without an instances key therefore leaves
	 * it null, not empty.
	 */
	private List<InstanceDetails> instances;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public List<InstanceDetails> getInstances() {
		return instances;
	}
	public void setInstances(List<InstanceDetails> instances) {
		this.instances = instances;
	}

}
