/*
 * Marker interface with no members, so implementing it adds no behaviour.
 */
package callback

interface OnItemClickListener
