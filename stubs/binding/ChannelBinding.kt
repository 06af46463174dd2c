// Stand-in for a plugin's channel binding.
package binding

class ChannelBinding
