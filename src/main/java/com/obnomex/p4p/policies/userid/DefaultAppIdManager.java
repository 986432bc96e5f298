/*
 * A concrete AppIdManager with no overrides, inheriting all of its behaviour.
 */
package com.obnomex.p4p.policies.userid;

public class DefaultAppIdManager extends AppIdManager{

}
