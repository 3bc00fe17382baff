package valrarix._engine30;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Rewrites a URI's path: subclasses override processPath.
 */
public class URIParser {

	// The path as it is; null drops it
	protected String processPath(String path) {
		return path;
	}

	public static URI parse(String uri, URIParser parser) throws URISyntaxException {
		URI u = new URI(uri);
		return new URI(u.getScheme(), u.getUserInfo(), u.getHost(), u.getPort(),
				parser.processPath(u.getPath()), u.getQuery(), u.getFragment());
	}
}
