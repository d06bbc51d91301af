/*
 * Adds no members to OperationResponseWithId, giving the deploy result its own type.
 */
package net.obvirix.client.dto;

public class DeployApplicationResponse extends OperationResponseWithId {

}
