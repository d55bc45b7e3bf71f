package com.sk.bds.core.streaming.component

import scala.collection.mutable.HashMap

import com.sk.bds.core.streaming.config.fork.{ CloneProperties, DevideProperties }
import org.json4s._
import org.json4s.JsonAST.JValue

/**
 * Both maps are keyed by branch name, so a later fork naming the same branch overwrites earlier
 * entries.
 */
class Fork(var branchFork: HashMap[String, Int], var branchDecision: HashMap[String, String]) extends Serializable {

  /**
   * Build branch and fork releationship
   * @param forkType ForkType, Clone, Devide
   * @param properties Fork properties which contains target branches and conditions(optional)
   * @param index Index of flow sequences
   */
  def forkStream(forkType: String, properties: JValue, index: Int) = {
    implicit val formats = org.json4s.DefaultFormats
    // Matching is case-insensitive, but the spelling "DEVIDE" must be used as written.
    forkType.toUpperCase() match {
      case "CLONE" => {
        // Clone
        val cloneProperties = properties.extract[CloneProperties]
        val targetBranches = cloneProperties.targetBranches
        for (target <- targetBranches) {
          branchFork += (target -> index)
        }
      }
      case "DEVIDE" => {
        // Devide
        val devideProperties = properties.extract[DevideProperties]
        val targetBranches = devideProperties.targetBranches
        val conditions = devideProperties.conditions
        for ((target, idx) <- targetBranches.zipWithIndex) {
          branchFork += (target -> index)
          // Conditions pair with targetBranches by position, so conditions needs at least as many
          // entries or this lookup throws.
          branchDecision += (target -> conditions(idx))
        }
      }
      // An unknown type leaves both maps unchanged.
      case _ => println("Unknown Fork Type")
    }
  }

}
