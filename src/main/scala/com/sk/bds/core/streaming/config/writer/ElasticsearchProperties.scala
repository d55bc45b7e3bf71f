/*
 * Bundles Elasticsearch writer settings as three required strings, with no defaults.
 */
package com.sk.bds.core.streaming.config.writer

case class ElasticsearchProperties(master: String, index: String, key: String)
