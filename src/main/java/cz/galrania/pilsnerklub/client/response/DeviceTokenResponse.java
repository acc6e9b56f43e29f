/*
 * Response with no additions; it parses Error and Url as Response does.
 */
package cz.galrania.pilsnerklub.client.response;

public class DeviceTokenResponse extends Response {
}
