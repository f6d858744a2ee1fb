# Sample transformation: writes --input-file to --output-file with the old version replaced by the new one.
import argparse
import json

parser = argparse.ArgumentParser()
for name in ("--input-file", "--output-file", "--props-file", "--full-zk-dump"):
    parser.add_argument(name)
args = parser.parse_args()
with open(args.props_file) as props_file:
    props = json.load(props_file)
with open(args.input_file) as source:
    text = source.read()
with open(args.output_file, "w") as target:
    target.write(text.replace(props["fusion.version.old"], props["fusion.version.new"]))
