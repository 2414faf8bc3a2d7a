// Stand-in for Flutter's MessageCodec: messages pass through the stand-in messenger as objects.
package unnamed;

public class PayloadCodec {
}
