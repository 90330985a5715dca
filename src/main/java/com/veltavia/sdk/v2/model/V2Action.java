/*
 * Four client actions that a V2 workflow result can carry.
 */
package com.veltavia.sdk.v2.model;

/** V2 工作流允许执行的客户端动作。 */
public enum V2Action {
    ALLOW,
    WARN,
    CHALLENGE,
    REJECT
}
