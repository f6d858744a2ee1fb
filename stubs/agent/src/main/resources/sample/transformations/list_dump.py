# Sample transformation: reports how many nodes the full ZooKeeper dump holds and the homes being upgraded.
import argparse
import json

parser = argparse.ArgumentParser()
for name in ("--props-file", "--full-zk-dump"):
    parser.add_argument(name)
args = parser.parse_args()
with open(args.props_file) as props_file:
    props = json.load(props_file)
with open(args.full_zk_dump) as dump:
    nodes = len([line for line in dump if line.strip()])
print("%d znodes in the dump of %s (%s) for %s (%s)" % (nodes, props["fusion.home.old"], props["fusion.version.old"],
                                                        props["fusion.home.new"], props["fusion.version.new"]))
