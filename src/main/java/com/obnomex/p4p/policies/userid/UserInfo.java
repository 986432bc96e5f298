/*
 * Declares an empty type that AppIdManager.getUserInfo() uses as its return type.
 */
package com.obnomex.p4p.policies.userid;

public class UserInfo
{
}
