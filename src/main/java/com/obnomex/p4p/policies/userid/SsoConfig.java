/*
 * Declares an empty type that AppIdManager.sso() uses as its return type.
 */
package com.obnomex.p4p.policies.userid;

public class SsoConfig
{
}
