// Stand-in for the platform's persistent list (fleet.util.bifurcan): hands on to io.lacuna.bifurcan.
package fleet.util.bifurcan

typealias List<T> = io.lacuna.bifurcan.List<T>
