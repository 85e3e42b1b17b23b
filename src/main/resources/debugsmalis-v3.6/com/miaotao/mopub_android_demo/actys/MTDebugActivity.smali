# Placeholder for the SDK's debug screen MTDebugActivity, which this project does not hold.
.class public Lcom/miaotao/mopub_android_demo/actys/MTDebugActivity;
.super Landroid/app/Activity;

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Landroid/app/Activity;-><init>()V
    return-void
.end method
