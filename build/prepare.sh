#!/usr/bin/env bash
# 构建准备：解包 AAR 的类、用 aapt 生成 R 与资源包、按 sources.list 组织参与编译的源码。
# 由 pom.xml 在 initialize 阶段调用。
# 参数：构建目录（默认 target）、源码清单（默认 sources.list）
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
LIST=${2:-sources.list}
APP=src/main/java/com/evdanex/roadtravel
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/classes $T/test-classes $T/kotlin-classes $T/kotlin-test-classes $T/src $T/generated-sources $T/aar
mkdir -p $T/classes $T/test-classes $T/src $T/generated-sources/r $T/aar

# 1. AAR：classes.jar 与 libs/*.jar 解到 classes（仅测试用的解到 test-classes），res 留给 aapt
packages=()
res_args=()
for aar in $T/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dest=$T/classes
  [ -f "$T/aars/main/$name.aar" ] || dest=$T/test-classes
  dir=$T/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || [ $? -eq 11 ]
    fi
  done
  if [ "$dest" = "$T/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (v1) 不认识 aapt2 的 <id name=".."/> 简写和比 framework-res 新的属性
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's/android:lStar/android_lStar/g'
    # Debian 的 framework-res 不含 API 31 起的属性：去掉只对新系统生效的覆盖
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v3[1-9].*' -exec rm -rf {} +
    res_args+=(-S "$dir/res")
  fi
  if [ "$dest" = "$T/classes" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
  fi
done

# 2. aapt：R（应用与各 AAR 包）和二进制资源包
mkdir -p $T/aapt-extra/values
cat > $T/aapt-extra/values/attrs.xml <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<resources><attr name="android_lStar" format="float"/></resources>
XML
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.evdanex.roadtravel$' | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S $T/aapt-extra "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"

# 3. 参与编译的源码：sources.list 中列出的目录/文件（! 开头为排除），逐个文件链接到 target/src
while IFS= read -r line; do
  line="${line%%#*}"; line="$(echo "$line" | xargs)"
  [ -z "$line" ] && continue
  if [[ "$line" == !* ]]; then
    rm -rf "$T/src/com/evdanex/roadtravel/${line#!}"
    continue
  fi
  (cd $APP && find "$line" -type f \( -name '*.kt' -o -name '*.java' \)) | while read -r f; do
    mkdir -p "$T/src/com/evdanex/roadtravel/$(dirname "$f")"
    ln -sf "$PWD/$APP/$f" "$T/src/com/evdanex/roadtravel/$f"
  done
done < "$LIST"
