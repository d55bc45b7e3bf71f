/*
 * Names a branch and holds its ordered list of components.
 */
package com.sk.bds.core.streaming.config

case class Branch(branchId:String,components:List[Component])
