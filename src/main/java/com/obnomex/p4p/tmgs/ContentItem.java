package com.obnomex.p4p.tmgs;

/**
 * Abstract base that declares no members.
 */
public abstract class ContentItem {
}
