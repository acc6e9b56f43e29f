/*
 * Response with no additions; its parsing is Response's own, unchanged.
 */
package cz.galrania.pilsnerklub.client.response;

public class FacebookResponse extends Response {
}
