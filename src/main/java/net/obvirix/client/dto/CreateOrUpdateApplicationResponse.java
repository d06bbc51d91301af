/*
 * Adds no members to OperationResponseWithId, giving the create-or-update result its own type.
 */
package net.obvirix.client.dto;

public class CreateOrUpdateApplicationResponse extends OperationResponseWithId {

}
