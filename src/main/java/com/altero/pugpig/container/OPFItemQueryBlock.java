/*
 * A callback type with one method, given a package and a node.
 */
package com.altero.pugpig.container;

import org.w3c.dom.Node;

/**
 * Maps a package node to the node an OPFItem should read from.
 */
public interface OPFItemQueryBlock {
    Node run(OPFPackage pkg, Node node);
}
