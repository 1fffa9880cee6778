/*
 * The HTTP methods for RestClient.Execute; RegisterTask sends POST.
 */
package com.soltalio.disposablenumbers;

public enum RequestMethod
{
	GET,
	POST
}
