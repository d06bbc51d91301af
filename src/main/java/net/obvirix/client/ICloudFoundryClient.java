/*
 * Declares the operations a caller uses: upload or replace a WAR application, list and inspect
 * applications, deploy one, and list, inspect, redeploy or stop deployments. CloudFoundryClient
 * implements it. Deletion and known-jar lookup exist only on that class.
 */
package net.obvirix.client;

import java.util.List;

import net.obvirix.client.dto.ApplicationDTO;
import net.obvirix.client.dto.ApplicationDetailsDto;
import net.obvirix.client.dto.ApplicationInfo;
import net.obvirix.client.dto.DeployApplicationResponse;
import net.obvirix.client.dto.DeploymentDetailsDto;
import net.obvirix.client.dto.DeploymentDto;
import net.obvirix.client.dto.DeploymentInfo;
import net.obvirix.client.dto.OperationResponseWithId;

public interface ICloudFoundryClient {

	/**
	 * Chooses between update and create by looking up the application name first.
	 */
	OperationResponseWithId createOrUpdateApplication(ApplicationInfo appInfo) throws Exception;

	OperationResponseWithId updateApplication(long id, ApplicationInfo appInfo) throws Exception;

	List<ApplicationDTO> getUploadedApplications() throws Exception;

	ApplicationDetailsDto getApplicationDetails(long applicationId) throws Exception;

	DeployApplicationResponse deployApplication(DeploymentInfo deploymentInfo) throws Exception;

	List<DeploymentDto> getDeployments() throws Exception;

	void redeploy(long deploymentId) throws Exception;

	void stopDeployment(long deploymentId) throws Exception;

	DeploymentDetailsDto getDeploymentDetails(long deploymentId) throws Exception;

}
